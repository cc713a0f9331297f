/*
 * Accumulates GridLayout settings through chainable setters and copies them into a new GridLayout
 * on build(). The constructor applies the starting margin through margins(), so subclasses only
 * choose that number. The private GridLayout is never handed out, so one spec can build many
 * layouts. The two padding overloads differ. The four-argument one sets the per-side margins. The
 * two-argument one sets marginWidth and marginHeight.
 */
package t3.utils.swt;

import org.eclipse.swt.layout.GridLayout;

/**
 * The settings of a GridLayout and their fluent setters, shared by both kinds of LayoutFactory.
 * A negative size keeps the GridLayout default.
 */
public abstract class LayoutSpec<T extends LayoutSpec<T>> {
	private final GridLayout layout = new GridLayout();

	LayoutSpec(int margin) {
		// The same value goes to width and height; a negative value keeps GridLayout's defaults.
		margins(margin, margin);
	}

	@SuppressWarnings("unchecked")
	private T self() {
		return (T) this;
	}

	public T numColumns(int columns) {
		layout.numColumns = columns;
		return self();
	}

	public T columns(int columns) {
		return numColumns(columns);
	}

	public T setColumns(int columns) {
		return numColumns(columns);
	}

	public T equalWidth(boolean equal) {
		layout.makeColumnsEqualWidth = equal;
		return self();
	}

	public T makeColumnsEqual(boolean equal) {
		return equalWidth(equal);
	}

	public T margins(int width, int height) {
		// Each side is checked on its own, so margins(-1, 0) keeps marginWidth and sets
		// marginHeight to 0.
		if (width >= 0) {
			layout.marginWidth = width;
		}
		if (height >= 0) {
			layout.marginHeight = height;
		}
		return self();
	}

	public T setMargins(int width, int height) {
		return margins(width, height);
	}

	public T marginSize(int width, int height) {
		return margins(width, height);
	}

	public T margin(int size) {
		return margins(size, size);
	}

	/** Only these four margins: left, top, right, bottom. */
	public T margins(int left, int top, int right, int bottom) {
		// GridLayout adds marginWidth and marginHeight to the per-side margins. Zeroing them first
		// lets the four values decide alone: margins(2, 4, 2, 4) gives exactly 2 left and right,
		// and 4 top and bottom.
		margins(0, 0);
		return padding(left, top, right, bottom);
	}

	/** Margins on each side in addition to the margin width and height: left, top, right, bottom. */
	public T padding(int left, int top, int right, int bottom) {
		// Unlike margins and spacing, these values are stored without a negative check.
		layout.marginLeft = left;
		layout.marginTop = top;
		layout.marginRight = right;
		layout.marginBottom = bottom;
		return self();
	}

	public T setPadding(int left, int top, int right, int bottom) {
		return padding(left, top, right, bottom);
	}

	public T padding(int width, int height) {
		return margins(width, height);
	}

	/** As GridLayoutFactory: left, right, top, bottom. */
	public T extendedMargins(int left, int right, int top, int bottom) {
		// Reorders the arguments from left, right, top, bottom into this class's left, top, right,
		// bottom order.
		return padding(left, top, right, bottom);
	}

	public T spacing(int horizontal, int vertical) {
		if (horizontal >= 0) {
			layout.horizontalSpacing = horizontal;
		}
		if (vertical >= 0) {
			layout.verticalSpacing = vertical;
		}
		return self();
	}

	public T setSpacing(int horizontal, int vertical) {
		return spacing(horizontal, vertical);
	}

	/** A new GridLayout with the settings made so far. */
	public GridLayout build() {
		// Column count and equal width go through the constructor; everything else is copied field
		// by field.
		GridLayout copy = new GridLayout(layout.numColumns, layout.makeColumnsEqualWidth);
		copy.marginWidth = layout.marginWidth;
		copy.marginHeight = layout.marginHeight;
		copy.marginLeft = layout.marginLeft;
		copy.marginTop = layout.marginTop;
		copy.marginRight = layout.marginRight;
		copy.marginBottom = layout.marginBottom;
		copy.horizontalSpacing = layout.horizontalSpacing;
		copy.verticalSpacing = layout.verticalSpacing;
		return copy;
	}
}
