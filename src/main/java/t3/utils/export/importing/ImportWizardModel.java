/*
 * Holds the wizard's selected import source, which is JSON until set; setChoice accepts null.
 */
package t3.utils.export.importing;

/** The import wizard's answer: what to import from. */
public class ImportWizardModel {

	private ImportChoice choice = ImportChoice.JSON;

	public ImportChoice getChoice() {
		return choice;
	}

	public void setChoice(ImportChoice choice) {
		this.choice = choice;
	}
}
