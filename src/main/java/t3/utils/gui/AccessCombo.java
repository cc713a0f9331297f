/*
 * Wraps a read-only SWT Combo in a composite that fills its parent. The values are kept in a list
 * that runs parallel to the combo's labels, so a selection index maps straight back to a value.
 * setItems rebuilds both lists together, and getSelectedValue and onSelect read through that
 * shared index.
 */
package t3.utils.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** A read-only drop-down of values, each shown by its label. */
public class AccessCombo<T> extends Composite {
	private final Combo combo;
	private final Function<T, String> labeller;
	/**
	 * Index i here is always the value shown as combo item i, because setItems is the only writer
	 * and refills both in the same order.
	 */
	private final List<T> values = new ArrayList<>();

	public AccessCombo(Composite parent, Function<T, String> labeller) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		this.combo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.labeller = labeller;
	}

	public AccessCombo(Composite parent, List<T> values, T selected, Function<T, String> labeller) {
		this(parent, labeller);
		setItems(values, selected);
	}

	/** Offers these values, the given one selected (the first if it is not among them). */
	public void setItems(List<T> items, T selected) {
		values.clear();
		values.addAll(items);
		combo.removeAll();
		for (T value : values) {
			combo.add(labeller.apply(value));
		}
		// indexOf compares with equals, so with duplicates the first equal value is selected. An
		// empty list leaves nothing selected, and getSelectedValue then gives null.
		int index = values.indexOf(selected);
		combo.select(index >= 0 ? index : 0);
	}

	/** The selected value; null when nothing is selected. */
	public T getSelectedValue() {
		int index = combo.getSelectionIndex();
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public T getSelectedItem() {
		return getSelectedValue();
	}

	/** Calls the consumer with the value the user selects. */
	public void onSelect(Consumer<T> consumer) {
		combo.addListener(SWT.Selection, e -> consumer.accept(getSelectedValue()));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The inner combo is a separate child control, so it is disabled along with the wrapper.
		combo.setEnabled(enabled);
	}
}
