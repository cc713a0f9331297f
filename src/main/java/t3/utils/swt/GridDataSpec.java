/*
 * Collects GridData settings through chainable setters and hands out new GridData objects from
 * build(). The self-typed parameter T lets every setter return the concrete subclass, so calls
 * chain without casts. Many setters are alternate names that forward to one method writing the
 * same fields. All of them write into one private GridData that is never handed out. build()
 * copies its fields into a new instance, so one spec can build many layout datas, and later
 * changes never reach the ones already built.
 */
package t3.utils.swt;

import org.eclipse.swt.layout.GridData;

/** The settings of a GridData and their fluent setters, shared by both kinds of GridDataBuilder. */
public abstract class GridDataSpec<T extends GridDataSpec<T>> {
	/**
	 * Working copy only. It never leaves this class, which is why build() copies it instead of
	 * returning it.
	 */
	private final GridData data = new GridData();

	/**
	 * Package-private, so only classes in this package can subclass, and each chooses the starting
	 * alignment.
	 */
	GridDataSpec(int horizontal, int vertical) {
		data.horizontalAlignment = horizontal;
		data.verticalAlignment = vertical;
	}

	@SuppressWarnings("unchecked")
	private T self() {
		// The unchecked cast holds as long as every subclass names itself as T.
		return (T) this;
	}

	public T align(int horizontal, int vertical) {
		data.horizontalAlignment = horizontal;
		data.verticalAlignment = vertical;
		return self();
	}

	public T alignment(int horizontal, int vertical) {
		return align(horizontal, vertical);
	}

	public T setAlignment(int horizontal, int vertical) {
		return align(horizontal, vertical);
	}

	/**
	 * Only the horizontal alignment changes; the vertical one keeps whatever was set before.
	 */
	public T setAlignment(int horizontal) {
		data.horizontalAlignment = horizontal;
		return self();
	}

	public T grab(boolean horizontal, boolean vertical) {
		data.grabExcessHorizontalSpace = horizontal;
		data.grabExcessVerticalSpace = vertical;
		return self();
	}

	public T setGrab(boolean horizontal, boolean vertical) {
		return grab(horizontal, vertical);
	}

	public T span(int columns, int rows) {
		data.horizontalSpan = columns;
		data.verticalSpan = rows;
		return self();
	}

	public T cells(int columns, int rows) {
		return span(columns, rows);
	}

	public T hint(int width, int height) {
		data.widthHint = width;
		data.heightHint = height;
		return self();
	}

	public T sizeHint(int width, int height) {
		return hint(width, height);
	}

	public T size(int width, int height) {
		return hint(width, height);
	}

	public T indent(int horizontal, int vertical) {
		data.horizontalIndent = horizontal;
		data.verticalIndent = vertical;
		return self();
	}

	public T at(int horizontal, int vertical) {
		return indent(horizontal, vertical);
	}

	public T margin(int horizontal, int vertical) {
		return indent(horizontal, vertical);
	}

	public T padding(int horizontal, int vertical) {
		return indent(horizontal, vertical);
	}

	/** A new GridData with the settings made so far. */
	public GridData build() {
		// The six-argument constructor covers alignment, grab and span; hints and indents are not
		// among its parameters, so they are copied one by one after it.
		GridData copy = new GridData(data.horizontalAlignment, data.verticalAlignment,
				data.grabExcessHorizontalSpace, data.grabExcessVerticalSpace, data.horizontalSpan, data.verticalSpan);
		copy.widthHint = data.widthHint;
		copy.heightHint = data.heightHint;
		copy.horizontalIndent = data.horizontalIndent;
		copy.verticalIndent = data.verticalIndent;
		return copy;
	}
}
