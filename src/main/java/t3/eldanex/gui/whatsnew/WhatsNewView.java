/*
 * Shows the release notes of the running version, read from a class-path text resource, in a
 * read-only text. Building the view adds the version to the seen versions, stores it as the last
 * version and saves the settings. The check box writes the show-after-updates setting and saves
 * immediately. findTab() searches every tab folder so a second copy is not opened.
 */
package t3.eldanex.gui.whatsnew;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.FeatureGate;
import t3.utils.settings.AppSettings;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.Tab;
import t3.utils.swt.tabs.TabContent;

/**
 * The What's New tab: the release notes of this version. Opening it records the version as seen,
 * so it is not shown again at the next start; a check box turns it off for later versions too.
 */
public class WhatsNewView extends Composite implements TabContent<Object> {
	/**
	 * Resolved relative to this class's package by getResourceAsStream.
	 */
	private static final String NOTES = "whatsnew.txt";

	/** The open What's New tab in any window, or null. */
	public static ClosableTab findTab() {
		// getAllTabs yields plain Objects, so each is cast to Tab; null or disposed entries are
		// skipped.
		for (Object folder : Tab.getAllTabs()) {
			Tab tab = (Tab) folder;
			if (tab == null || tab.isDisposed()) {
				continue;
			}
			for (ClosableTab item : tab.getTabs()) {
				// The first tab whose content is a WhatsNewView wins.
				if (item.getContent() instanceof WhatsNewView) {
					return item;
				}
			}
		}
		return null;
	}

	/** Creates the view in the tab area's selected folder; the caller puts it in a tab. */
	public static WhatsNewView create(Tab tab) {
		// The view is parented to the folder's selected document, not to the Tab itself.
		return new WhatsNewView(tab.getSelectedDocument());
	}

	WhatsNewView(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		String version = FeatureGate.getVersionInfo().getVersion();
		Label title = new Label(this, SWT.NONE);
		title.setText(FeatureGate.getName() + " " + version);
		Text notes = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		notes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		notes.setText(readNotes());
		AppSettings settings = AppSettings.getInstance();
		Button show = new Button(this, SWT.CHECK);
		show.setText("Show What's New after updates");
		show.setSelection(settings.isShowWhatsNew());
		// Each click is saved right away, not when the tab closes.
		show.addListener(SWT.Selection, e -> {
			settings.setShowWhatsNew(show.getSelection());
			settings.save();
		});
		// Checked first so the seen list holds each version once.
		if (!settings.getSeenVersionStrings().contains(version)) {
			settings.getSeenVersionStrings().add(version);
		}
		// Runs every time the view is built, so just opening the tab marks the version as seen.
		settings.setLastVersionString(version);
		settings.save();
	}

	private static String readNotes() {
		// A missing resource gives a null stream and an empty text.
		try (InputStream in = WhatsNewView.class.getResourceAsStream(NOTES)) {
			if (in != null) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			// A read error is logged and the notes area stays empty.
			Logger.warn(e, "Cannot read the release notes");
		}
		return "";
	}
}
