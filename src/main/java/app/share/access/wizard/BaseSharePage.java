/*
 * Base for the sharing wizard pages. It wraps each subclass's page body in a one-column container
 * with a 600 by 400 size hint, and gives typed access to the owning SharingWizard2.
 */
package app.share.access.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import app.share.access.SharingWizard2;
import t3.utils.gui.wizard.ValidatingWizardPage;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.LayoutFactory;

public abstract class BaseSharePage extends ValidatingWizardPage {

	protected BaseSharePage() {
		super("");
	}

	@Override
	protected void createContents(Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(LayoutFactory.defaults().numColumns(1).equalWidth(false).build());
		container.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, GridData.FILL).grab(true, false).hint(600, 400)
						.build());

		createPageBody(container);
	}

	abstract void createPageBody(Composite parent);

	public SharingWizard2 getSharingWizard() {
		// Calls super.getWizard rather than the override below, which would recurse without end;
		// the cast fails if the page sits in another wizard.
		return (SharingWizard2) super.getWizard();
	}

	@Override
	public IWizard getWizard() {
		return getSharingWizard();
	}
}
