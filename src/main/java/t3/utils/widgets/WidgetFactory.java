/*
 * Each constant pairs an SWT control constructor with a fixed style, and create builds that
 * control in a parent with that style. The static aliases refer to the same constants, so they
 * compare equal with ==. createWidget and newWidget behave exactly like create.
 */
package t3.utils.widgets;

import java.util.function.BiFunction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;

/** Makers of the common controls with the program's usual styles. */
public enum WidgetFactory {
	TOOL_BAR((parent, style) -> new ToolBar(parent, style), SWT.FLAT | SWT.RIGHT),
	TEXT((parent, style) -> new Text(parent, style), SWT.BORDER | SWT.SINGLE),
	COMBO((parent, style) -> new Combo(parent, style), SWT.DROP_DOWN | SWT.READ_ONLY),
	TREE((parent, style) -> new Tree(parent, style), SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL),
	TABLE((parent, style) -> new Table(parent, style), SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);

	/**
	 * These aliases are other names for the existing instances, not extra enum constants, so
	 * values() still has five entries.
	 */
	public static final WidgetFactory TOOLBAR = TOOL_BAR;
	public static final WidgetFactory TOOLBAR_FACTORY = TOOL_BAR;
	public static final WidgetFactory TEXT_FIELD = TEXT;
	public static final WidgetFactory textCreator = TEXT;
	public static final WidgetFactory COMBO_BOX = COMBO;
	public static final WidgetFactory tableCreator = TABLE;

	private final BiFunction<Composite, Integer, Control> maker;
	private final int style;

	WidgetFactory(BiFunction<Composite, Integer, Control> maker, int style) {
		this.maker = maker;
		this.style = style;
	}

	/** A new control of this kind in the parent. */
	@SuppressWarnings("unchecked")
	public <T extends Control> T create(Composite parent) {
		// The cast is unchecked, so the caller's target type decides T. Asking TEXT for a Table
		// therefore compiles, and then fails with ClassCastException at the caller's assignment.
		return (T) maker.apply(parent, style);
	}

	public <T extends Control> T createWidget(Composite parent) {
		return create(parent);
	}

	public <T extends Control> T newWidget(Composite parent) {
		return create(parent);
	}
}
