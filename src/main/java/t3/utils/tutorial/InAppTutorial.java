/*
 * Each constant holds a guide's title and text. The first call to getInAppTutorial made on the UI
 * thread records the constant's name in a persisted settings section and posts the guide as an
 * info notification. Every call returns the text.
 */
package t3.utils.tutorial;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.dialogs.DialogStore;
import t3.utils.gui.dialogs.notifications.NotificationCenter;
import t3.utils.gui.dialogs.notifications.NotificationLevel;
import t3.utils.gui.dialogs.notifications.NotificationRecord;

/** Short first-use guides, each shown once (as a notification) the first time its feature opens. */
public enum InAppTutorial {
	DATA_MASKING("Data masking",
			"Choose the source and the target connections, add the collections to mask as units, "
					+ "adjust the masking of each field in the field tree, then run the units.");

	private static final String SEEN = "tutorials-seen";
	private final String title;
	private final String text;

	InAppTutorial(String title, String text) {
		this.title = title;
		this.text = text;
	}

	/** The guide's text; the first time ever, it is also shown to the user. Call on the UI thread. */
	public String getInAppTutorial() {
		IDialogSettings seen = DialogStore.section(SEEN);
		// Off the UI thread nothing is recorded, so the guide stays unseen and is shown on a later
		// UI-thread call.
		if (!seen.getBoolean(name()) && Display.getCurrent() != null) {
			seen.put(name(), true);
			DialogStore.save();
			NotificationCenter.INSTANCE.post(new NotificationRecord(NotificationLevel.INFO, title, text));
		}
		return text;
	}
}
