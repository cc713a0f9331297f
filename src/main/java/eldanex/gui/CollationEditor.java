/*
 * Builds a two-column form of labelled combos and check boxes, and turns its state into a
 * collation Document and back. Every user edit (a combo text change or a box toggle) goes through
 * fireChanged. fireChanged rebuilds the document with getDocument and passes it, or null when the
 * locale is blank, to every registered listener. setDocument fills the controls under the loading
 * flag, so changes made by code are not echoed back to listeners. Index 0 of each read-only combo
 * means unset, so its key is left out.
 */
package eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Edits a collation document: a locale (empty = no collation) and the optional settings. Unset
 * settings (the "(default)" entries, unchecked boxes) are left out of the document.
 */
public class CollationEditor extends Composite {
	private static final String DEFAULT = "(default)";
	/**
	 * These are only suggestions: the locale combo is editable (DROP_DOWN), so any typed text is
	 * used. The leading empty entry is the no-collation choice.
	 */
	private static final String[] LOCALES = { "", "simple", "en", "en_US", "en_GB", "de", "fr", "es", "it", "pt",
		"nl", "sv", "da", "nb", "fi", "pl", "cs", "ru", "uk", "tr", "el", "ar", "he", "hi", "zh", "ja", "ko" };
	/**
	 * Document keys of the check boxes. They are index-aligned with checks and with the labels
	 * array in the constructor, so reordering one means reordering all three.
	 */
	private static final String[] BOOLEANS = { "caseLevel", "numericOrdering", "backwards", "normalization" };

	private final Combo locale;
	private final Combo strength;
	private final Combo caseFirst;
	private final Combo alternate;
	private final Combo maxVariable;
	private final Button[] checks = new Button[BOOLEANS.length];
	private final List<Consumer<Document>> listeners = new ArrayList<>();
	private final Runnable onFocus;
	/**
	 * True while setDocument writes the controls, so the modify and selection events it causes are
	 * not passed to listeners.
	 */
	private boolean loading;

	/** onFocus runs whenever one of the editor's controls gains focus (may be null). */
	public static CollationEditor create(Composite parent, int style, Runnable onFocus) {
		return new CollationEditor(parent, style, onFocus);
	}

	private CollationEditor(Composite parent, int style, Runnable onFocus) {
		super(parent, style);
		this.onFocus = onFocus;
		setLayout(new GridLayout(2, false));
		locale = combo("Locale:", SWT.DROP_DOWN, LOCALES);
		locale.setToolTipText("The ICU locale, e.g. \"en\" or \"de\". Leave empty for no collation.");
		strength = combo("Strength:", SWT.READ_ONLY, DEFAULT, "1", "2", "3", "4", "5");
		caseFirst = combo("Case First:", SWT.READ_ONLY, DEFAULT, "upper", "lower", "off");
		alternate = combo("Alternate:", SWT.READ_ONLY, DEFAULT, "non-ignorable", "shifted");
		maxVariable = combo("Max Variable:", SWT.READ_ONLY, DEFAULT, "punct", "space");
		String[] labels = { "Case Level", "Numeric Ordering", "Backwards", "Normalization" };
		for (int i = 0; i < checks.length; i++) {
			// The empty label fills the first grid column, so each check box sits in the second
			// column under the combos.
			new Label(this, SWT.NONE);
			checks[i] = new Button(this, SWT.CHECK);
			checks[i].setText(labels[i]);
			checks[i].addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					fireChanged();
				}
			});
			watchFocus(checks[i]);
		}
	}

	private Combo combo(String label, int style, String... items) {
		new Label(this, SWT.NONE).setText(label);
		Combo combo = new Combo(this, style);
		for (String item : items) {
			combo.add(item);
		}
		// Starts each combo on its first item: the default entry, or the empty locale.
		combo.select(0);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Fires on every text change, including those caused by select and setText, which is why
		// fireChanged checks loading.
		combo.addModifyListener(e -> fireChanged());
		watchFocus(combo);
		return combo;
	}

	private void watchFocus(Control control) {
		control.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (onFocus != null) {
					onFocus.run();
				}
			}
		});
	}

	/** Called with the new document (null for none) after each change by the user. */
	public void addChangeListener(Consumer<Document> listener) {
		listeners.add(listener);
	}

	private void fireChanged() {
		if (!loading) {
			// All listeners get the same instance, or null when the locale is blank.
			Document doc = getDocument().orElse(null);
			listeners.forEach(l -> l.accept(doc));
		}
	}

	/** The collation, or empty when no locale is set. */
	public Optional<Document> getDocument() {
		// Trimmed, so a whitespace-only locale counts as empty and " en " gives locale "en".
		String loc = locale.getText().trim();
		if (loc.isEmpty()) {
			return Optional.empty();
		}
		Document doc = new Document("locale", loc);
		// The items after DEFAULT are 1 to 5 in order, so the selection index equals the strength:
		// index 3 appends strength 3.
		if (strength.getSelectionIndex() > 0) {
			doc.append("strength", strength.getSelectionIndex());
		}
		putChoice(doc, "caseFirst", caseFirst);
		putChoice(doc, "alternate", alternate);
		putChoice(doc, "maxVariable", maxVariable);
		for (int i = 0; i < checks.length; i++) {
			// Only checked boxes are written, as true; an unchecked box is left out rather than
			// written as false.
			if (checks[i].getSelection()) {
				doc.append(BOOLEANS[i], true);
			}
		}
		return Optional.of(doc);
	}

	private static void putChoice(Document doc, String key, Combo combo) {
		if (combo.getSelectionIndex() > 0) {
			// Stores the item text, for example caseFirst "upper" for index 1.
			doc.append(key, combo.getText());
		}
	}

	/** Shows the collation; null clears the editor. Listeners are not called. */
	public void setDocument(Document doc) {
		loading = true;
		try {
			// Null is read as an empty document, which resets every control to its first item.
			Document d = doc == null ? new Document() : doc;
			locale.setText(d.get("locale") == null ? "" : d.get("locale").toString());
			Object s = d.get("strength");
			// Strength 1 to 5 maps straight to the item index. A missing, non-numeric or
			// out-of-range value (7, say) selects 0, the default. intValue truncates, so 2.9
			// selects 2.
			strength.select(s instanceof Number && ((Number) s).intValue() >= 1 && ((Number) s).intValue() <= 5 ? ((Number) s).intValue() : 0);
			selectChoice(caseFirst, d.get("caseFirst"));
			selectChoice(alternate, d.get("alternate"));
			selectChoice(maxVariable, d.get("maxVariable"));
			for (int i = 0; i < checks.length; i++) {
				// Only a Boolean TRUE checks the box; the string "true" or the number 1 leaves it
				// unchecked.
				checks[i].setSelection(Boolean.TRUE.equals(d.get(BOOLEANS[i])));
			}
		} finally {
			// Cleared in finally, so a failure while filling the controls doesn't leave change
			// events suppressed for good.
			loading = false;
		}
	}

	private static void selectChoice(Combo combo, Object value) {
		// A missing value or one not among the items gives -1, which is clamped to 0, the default
		// entry.
		int index = value == null ? -1 : combo.indexOf(value.toString());
		combo.select(Math.max(0, index));
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Each child is set as well, so every label, combo and box has the same enabled state as
		// the editor.
		super.setEnabled(enabled);
		for (Control c : getChildren()) {
			c.setEnabled(enabled);
		}
	}
}
