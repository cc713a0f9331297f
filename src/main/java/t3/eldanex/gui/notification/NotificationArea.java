package t3.eldanex.gui.notification;

import java.util.UUID;

/**
 * The strip above the main window's panes that shows in-app notifications.
 */
public interface NotificationArea {

	/** Shows a notification; one with the same id replaces it. link may be null. */
	void show(UUID id, String text, String link);

	/** Removes the notification with this id, if shown. */
	void remove(UUID id);

	/** Number of notifications shown. */
	int getCount();

	/** Lays the area out again (after the window's layout changed) and hides it when empty. */
	void refresh();
}
