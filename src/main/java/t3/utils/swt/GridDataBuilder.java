/*
 * Static entry points that each start a GridDataSpec with a horizontal and a vertical alignment;
 * further settings and build() come from GridDataSpec. Several names are plain aliases, so
 * choosing between them changes only the starting alignments.
 */
package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * Fluent builder of a {@link GridData}, ended by {@link #build()}. {@link #swtDefaults()} and
 * {@link #fillDefaults()} give a {@link Factory}, ended by {@code create()} as JFace's
 * GridDataFactory (or by {@code build()}).
 */
public final class GridDataBuilder extends GridDataSpec<GridDataBuilder> {

	private GridDataBuilder(int horizontal, int vertical) {
		super(horizontal, vertical);
	}

	/** SWT's own defaults: BEGINNING, CENTER. */
	public static GridDataBuilder create() {
		return new GridDataBuilder(SWT.BEGINNING, SWT.CENTER);
	}

	/** FILL, FILL: its callers grab to fill their cell and ask another alignment explicitly. */
	public static GridDataBuilder builder() {
		return newFillBuilder();
	}

	public static GridDataBuilder builderAlt() {
		// builderAlt, newBuilder, defaults and createDefault all start from BEGINNING, CENTER, as
		// create does.
		return create();
	}

	public static GridDataBuilder newBuilder() {
		return create();
	}

	public static GridDataBuilder defaults() {
		return create();
	}

	public static GridDataBuilder createDefault() {
		return create();
	}

	/** FILL, FILL: its callers grab to fill their cell. */
	public static GridDataBuilder gridData() {
		return newFillBuilder();
	}

	/**
	 * builder, gridData and fillBoth all reach this FILL, FILL start.
	 */
	public static GridDataBuilder newFillBuilder() {
		return new GridDataBuilder(SWT.FILL, SWT.FILL);
	}

	public static GridDataBuilder fillBoth() {
		return newFillBuilder();
	}

	public static GridDataBuilder horizontalFill() {
		// FILL across and centered vertically; createWrapping starts from this.
		return new GridDataBuilder(SWT.FILL, SWT.CENTER);
	}

	/** For wrapping text: fills the row, with a small width hint so the text wraps to the cell. */
	public static GridDataBuilder createWrapping() {
		return horizontalFill().hint(100, SWT.DEFAULT);
	}

	/** FILL, FILL: its callers grab to fill their cell and ask another alignment explicitly. */
	public static Factory swtDefaults() {
		// Gives the same FILL, FILL factory as fillDefaults.
		return new Factory(SWT.FILL, SWT.FILL);
	}

	/** FILL, FILL without grabbing, as GridDataFactory.fillDefaults(). */
	public static Factory fillDefaults() {
		return new Factory(SWT.FILL, SWT.FILL);
	}

	/** The builder as JFace's GridDataFactory names its end: create(). */
	public static final class Factory extends GridDataSpec<Factory> {
		Factory(int horizontal, int vertical) {
			super(horizontal, vertical);
		}

		/**
		 * Only renames build(), so a Factory ends either way with the same GridData.
		 */
		public GridData create() {
			return build();
		}
	}
}
