/*
 * An immutable value passed to NotificationCenter, which reads every field when it builds the
 * popup.
 */
package t3.utils.gui.dialogs.notifications;

/** One notification: level, title, message, and optionally an action offered as a link. */
public class NotificationRecord {
	private final NotificationLevel level;
	private final String title;
	private final String message;
	private final String actionLabel;
	/**
	 * When null, no action link is shown and actionLabel is never read; a null title or message is
	 * shown as empty text.
	 */
	private final Runnable action;
	private final boolean sticky;

	/**
	 * No action and not sticky, so the popup closes itself after the display time.
	 */
	public NotificationRecord(NotificationLevel level, String title, String message) {
		this(level, title, message, null, null, false);
	}

	/** With sticky, the popup stays until the user closes it or runs the action. */
	public NotificationRecord(NotificationLevel level, String title, String message, String actionLabel,
			Runnable action, boolean sticky) {
		this.level = level;
		this.title = title;
		this.message = message;
		this.actionLabel = actionLabel;
		this.action = action;
		this.sticky = sticky;
	}

	public NotificationLevel getLevel() {
		return level;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getActionLabel() {
		return actionLabel;
	}

	public Runnable getAction() {
		return action;
	}

	public boolean isSticky() {
		return sticky;
	}
}
