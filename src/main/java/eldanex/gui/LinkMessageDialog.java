/*
 * Message dialog that places a clickable hyperlink beneath the usual JFace message, image and
 * buttons.
 */
package eldanex.gui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.LayoutFactory;

class LinkMessageDialog
			extends
			MessageDialog {

		final ConnectionTreeActions mainWindow;
		final String url;

		LinkMessageDialog(ConnectionTreeActions mainWindow, Shell parentShell,
				String dialogTitle, Image dialogTitleImage,
				String dialogMessage, int dialogImageType,
				String[] dialogButtonLabels, int defaultIndex,
				String url) {
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
					dialogImageType, dialogButtonLabels, defaultIndex);
			this.mainWindow = mainWindow;
			this.url = url;
		}

		@Override
		protected Control createCustomArea(Composite parent) {

			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayoutData(
					GridDataBuilder.create().grab(true, false).build());
			composite.setLayout(LayoutFactory.create().build());
			Link link = new Link(composite, SWT.NONE);
			// The url is used both as the href and as the visible text, so the user sees exactly
			// the address being opened.
			link.setText("<a href=\"" + url + "\">" + url + "</a>");
			link.setLayoutData(
					GridDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false)
							.build());
			// Clicks on the anchor go to OpenLinkListener, which is given this dialog rather than
			// the url string.
			link.addSelectionListener(new OpenLinkListener(this));
			return composite;
		}
	}
