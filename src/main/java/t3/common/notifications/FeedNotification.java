/*
 * Immutable notification from the feed. Its id is normalised to a UUID, so NotificationSettings
 * can compare ids as text.
 */
package t3.common.notifications;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** One in-app notification from the feed. */
public class FeedNotification {

	private final UUID id;
	private final String title;
	private final String text;
	private final String link;

	public FeedNotification(String id, String title, String text, String link) {
		this.id = id == null ? null : toUuid(id);
		this.title = title;
		this.text = text;
		this.link = link;
	}

	/** The feed's id (a UUID, or a UUID made from another id text), or null. */
	public UUID getId() {
		return id;
	}

	private static UUID toUuid(String id) {
		try {
			return UUID.fromString(id);
		} catch (IllegalArgumentException e) {
			// Text that is not a UUID gets a name-based (version 3) UUID of its UTF-8 bytes. The
			// same text therefore always maps to the same UUID, and an item keeps its shown mark
			// across fetches.
			return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
		}
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	/** A web address to open, or null. */
	public String getLink() {
		return link;
	}

	@Override
	public String toString() {
		return title;
	}
}
