/*
 * Edits a text index's default language, language override, text index version and field weights,
 * and moves these values between the widgets and the parent tab's IndexDefinition. Every modify
 * event calls applyParentState on the parent, so edits reach the model at once. saveTo writes the
 * widgets into a definition, loadValue fills them from the parent's model, and validate checks the
 * weights with the same parser that saveTo uses. Each control is registered under a key, and
 * createState saves them through registerState.
 */
package t3.eldanex.gui.index;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.index.model.IndexDefinition;
import t3.utils.TextValues;
import t3.utils.document.DocumentField;
import t3.utils.document.FieldType;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.state.SavedState;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateContext;

/**
 * Sub tab for the options of text indexes: default language, language override, text index
 * version and the field weights (one "field: weight" a line). Its values are saved with the tab.
 */
public class IndexOptionsSubTab extends IndexSubTab implements ShellEventListener {
	private static final String TAB_NAME = "Text Options";

	private final Composite content;
	private final Text languageText;
	private final Text overrideText;
	private final Combo versionCombo;
	private final Text weightsText;

	/** The sub tab restored for this index tab, else a new one. */
	public static IndexOptionsSubTab getInstance(IndexTab indexTab) {
		// Reuses an instance restored from saved state whose parentIndexTab is this tab; a new one
		// is built and initialized only when none is found.
		IndexOptionsSubTab tab = (IndexOptionsSubTab) ShellEventListener.findInstance(IndexOptionsSubTab.class,
			new StateContext("parentIndexTab", indexTab));
		if (tab == null) {
			tab = new IndexOptionsSubTab(indexTab);
			tab.initialize();
		}
		return tab;
	}

	/** Restores the sub tab with the values saved in state. */
	IndexOptionsSubTab(SavedState state, StateContext context) {
		// Builds the widgets for the saved parent, then runs setupView and pushes the restored
		// values into the parent's model.
		this((IndexTab) context.get("parentIndexTab"));
		setupView();
		applyParentState(parentIndexTab);
	}

	private IndexOptionsSubTab(IndexTab indexTab) {
		super(indexTab, SWT.V_SCROLL);
		content = new Composite(this, SWT.NONE);
		content.setLayout(new GridLayout(2, false));
		Label note = new Label(content, SWT.WRAP);
		note.setText("These options apply to text indexes (a field of index type \"text\").");
		note.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		languageText = addText("Default Language:", "e.g. english, or none", SWT.BORDER);
		overrideText = addText("Language Override:", "field naming a document's language (default: language)", SWT.BORDER);
		new Label(content, SWT.NONE).setText("Text Index Version:");
		versionCombo = new Combo(content, SWT.READ_ONLY);
		// The item index is the version number: 0 is "(default)" and 1 to 3 are the versions,
		// which saveTo and loadValue rely on.
		for (String item : new String[] { "(default)", "Version 1", "Version 2", "Version 3" }) {
			versionCombo.add(item);
		}
		versionCombo.select(0);
		versionCombo.addFocusListener(indexTab.getFocusListener());
		versionCombo.addModifyListener(e -> applyParentState(indexTab));
		weightsText = addText("Weights:", "", SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		((GridData) weightsText.getLayoutData()).heightHint = 100;
		weightsText.setToolTipText("One field a line with its weight from 1 to 99999, e.g.\ntitle: 10\nbody: 2");
		registerControl(languageText, "defaultLanguage");
		registerControl(overrideText, "languageOverride");
		registerControl(versionCombo, "textIndexVersion");
		registerControl(weightsText, "weights");
		// With both expand flags and the minimum size that refreshLayout sets, the vertical scroll
		// bar appears only when the tab is smaller than the content.
		setContent(content);
		setExpandHorizontal(true);
		setExpandVertical(true);
		refreshLayout();
	}

	/**
	 * Adds a label and a text that fills the second grid column; the hint shows while the text is
	 * empty, and every change is pushed to the parent.
	 */
	private Text addText(String label, String hint, int style) {
		new Label(content, SWT.NONE).setText(label);
		Text text = new Text(content, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		text.setMessage(hint);
		text.addFocusListener(parentIndexTab.getFocusListener());
		text.addModifyListener(e -> applyParentState(parentIndexTab));
		return text;
	}

	public void refreshLayout() {
		// The minimum is the content's preferred size, so it must be recomputed whenever the
		// content changes size.
		setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		layout(true, true);
	}

	@Override
	String getTabName() {
		return TAB_NAME;
	}

	@Override
	void applyEnabled(boolean enabled) {
		languageText.setEnabled(enabled);
		overrideText.setEnabled(enabled);
		versionCombo.setEnabled(enabled);
		weightsText.setEnabled(enabled);
	}

	@Override
	void saveTo(IndexDefinition def) {
		// Once the widgets are disposed, nothing is written.
		if (languageText.isDisposed()) {
			return;
		}
		def.setDefaultLanguage(languageText.getText().trim());
		def.setLanguageOverride(overrideText.getText().trim());
		// No selection gives -1, which is stored as 0, the default.
		def.setTextIndexVersion(Math.max(0, versionCombo.getSelectionIndex()));
		List<DocumentField> weights = parseWeights();
		// When the weights are invalid, the model's weights stay as they were, although the three
		// values above have already been written.
		if (weights == null) {
			return;
		}
		if (weights.isEmpty()) {
			// An empty weights text removes every existing weight; looping over a copy means the
			// loop does not walk a list that removeWeight may change.
			for (Object w : new ArrayList<>(def.getWeights())) {
				def.removeWeight(((DocumentField) w).getName());
			}
		} else {
			def.setWeights(weights);
		}
	}

	@Override
	void loadValue() {
		if (languageText.isDisposed()) {
			return;
		}
		// The setText calls below fire the modify listeners, which write the widgets back into the
		// model; reading from a copy taken first keeps the later values from being overwritten by
		// widgets not yet loaded.
		IndexDefinition def = parentIndexTab.getModel().copy();
		languageText.setText(TextValues.toText(def.getDefaultLanguage()));
		overrideText.setText(TextValues.toText(def.getLanguageOverride()));
		Integer version = def.getTextIndexVersion();
		// A missing or out-of-range version shows "(default)"; e.g. 2 selects "Version 2".
		versionCombo.select(version == null || version < 0 || version > 3 ? 0 : version);
		StringBuilder sb = new StringBuilder();
		for (Object o : def.getWeights()) {
			DocumentField w = (DocumentField) o;
			// Each weight becomes one line, e.g. title with 10 gives "title: 10"; the final trim
			// drops the last newline.
			sb.append(w.getName()).append(": ").append(TextValues.toText(w.getValue())).append('\n');
		}
		weightsText.setText(sb.toString().trim());
	}

	@Override
	boolean validate(boolean showDialog) {
		// Disposed widgets count as valid, so only a weights text that parseWeights rejects fails.
		if (weightsText.isDisposed() || parseWeights() != null) {
			return true;
		}
		if (showDialog) {
			MessageDialogs.showError(getShell(), "Invalid Weights",
				"Weights take one field a line with a whole number from 1 to 99999, e.g. \"title: 10\".");
		}
		return false;
	}

	@Override
	public SavedState createState() {
		SavedState state = new SavedState();
		registerState(state);
		return state;
	}

	/** The weights typed in; null if a line is not "field: weight" with a weight of 1 to 99999. */
	private List<DocumentField> parseWeights() {
		List<DocumentField> weights = new ArrayList<>();
		for (String line : weightsText.getText().split("\\R")) {
			if (line.isBlank()) {
				continue;
			}
			// The split is at the last colon, so "a:b: 3" gives name "a:b" and weight 3; a line
			// with no colon, or with the colon first, is invalid.
			int colon = line.lastIndexOf(':');
			if (colon <= 0) {
				return null;
			}
			String name = line.substring(0, colon).trim();
			try {
				// Spaces around the number are allowed, but "1.5" or "x" fails to parse and makes
				// the whole text invalid.
				int weight = Integer.parseInt(line.substring(colon + 1).trim());
				if (name.isEmpty() || weight < 1 || weight > 99999) {
					return null;
				}
				weights.add(new DocumentField(name, FieldType.NUMBER_INT, weight));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// Blank lines are skipped, so an all-blank text gives an empty list, which saveTo treats
		// as removing all weights.
		return weights;
	}
}
