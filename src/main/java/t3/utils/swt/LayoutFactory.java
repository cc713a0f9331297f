/*
 * Entry points for building GridLayouts; every factory method returns a new builder that takes its
 * settings from LayoutSpec. They differ only in the starting margin, 5 or 0, and in the return
 * type. LayoutFactory ends with build(), while Factory also answers to create(). Most names are
 * aliases: centeredGrid and rowLayout give the same plain one-column GridLayout as create().
 */
package t3.utils.swt;

/**
 * Fluent builder of a GridLayout (one column by default), ended by {@link #build()}.
 * {@link #swtDefaults()} and {@link #fillDefaults()} give a {@link Factory}, ended by
 * {@code create()} as JFace's GridLayoutFactory (or by {@code build()}).
 */
public final class LayoutFactory extends LayoutSpec<LayoutFactory> {
	/**
	 * Equal to GridLayout's own default margin, so create() changes nothing by setting it.
	 */
	private static final int DEFAULT_MARGIN = 5;

	private LayoutFactory(int margin) {
		super(margin);
	}

	/** GridLayout defaults: margins and spacing 5. */
	public static LayoutFactory create() {
		return new LayoutFactory(DEFAULT_MARGIN);
	}

	public static LayoutFactory builder() {
		return create();
	}

	public static LayoutFactory defaults() {
		return create();
	}

	public static LayoutFactory gridLayout() {
		return create();
	}

	public static LayoutFactory grid() {
		return create();
	}

	public static LayoutFactory centeredGrid() {
		return create();
	}

	public static LayoutFactory newGridLayout() {
		return create();
	}

	public static LayoutFactory rowLayout() {
		return create();
	}

	/** No margins. */
	public static LayoutFactory compact() {
		// Margin 0; spacing keeps the GridLayout default.
		return new LayoutFactory(0);
	}

	public static LayoutFactory compactLayout() {
		return compact();
	}

	public static LayoutFactory builderNoMargin() {
		return compact();
	}

	public static LayoutFactory newCompactGridLayout() {
		return compact();
	}

	/** As GridLayoutFactory.swtDefaults(): margins and spacing 5. */
	public static Factory swtDefaults() {
		return new Factory(DEFAULT_MARGIN);
	}

	/** As GridLayoutFactory.fillDefaults(): no margins. */
	public static Factory fillDefaults() {
		// Margin 0 here as well; only the returned type differs from compact().
		return new Factory(0);
	}

	/** The builder as JFace's GridLayoutFactory names its end: create(). */
	public static final class Factory extends LayoutSpec<Factory> {
		Factory(int margin) {
			super(margin);
		}

		/**
		 * Returns the same result as build(): a new GridLayout copy on every call.
		 */
		public org.eclipse.swt.layout.GridLayout create() {
			return build();
		}
	}
}
