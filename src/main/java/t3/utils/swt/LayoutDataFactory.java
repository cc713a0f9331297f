/*
 * Two static shortcuts for starting a GridDataBuilder: one that fills both ways, and one with
 * SWT's default alignment.
 */
package t3.utils.swt;

/** Short names for the usual GridData builders. */
public final class LayoutDataFactory {
	private LayoutDataFactory() {
	}

	/** FILL, FILL. */
	public static GridDataBuilder fill() {
		return GridDataBuilder.newFillBuilder();
	}

	/** SWT defaults: BEGINNING, CENTER. */
	public static GridDataBuilder defaults() {
		return GridDataBuilder.create();
	}
}
