/*
 * Static hook through which restored tabs get their connections back by id. The application
 * installs one Resolver. resolve turns a missing id or a missing resolver into an immediate null
 * callback, and otherwise delegates, so callers always get exactly one answer path. idOf reads a
 * saved id that may have been stored as a UUID or as its text.
 */
package t3.utils.swt.tabs;

import java.util.UUID;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;

/**
 * How a restored tab gets its saved connection back: the application sets a resolver that finds
 * the open connection with the id or opens it, then calls back on the UI thread (with null when
 * it cannot).
 */
public final class TabConnections {

	/** Finds or opens the connection with the id; calls back on the UI thread, null on failure. */
	@FunctionalInterface
	public interface Resolver {
		void resolve(UUID id, Consumer<Connection> then);
	}

	/**
	 * A single shared resolver for the whole program; setting a new one replaces the old one for
	 * later calls only.
	 */
	private static Resolver resolver;

	private TabConnections() {
	}

	public static void setResolver(Resolver newResolver) {
		resolver = newResolver;
	}

	/** Calls back with the connection of the id; with null at once when there is no id. */
	public static void resolve(UUID id, Consumer<Connection> then) {
		if (id == null) {
			// With no id, the callback runs at once, on the caller's thread.
			then.accept(null);
		} else if (resolver == null) {
			Logger.warn("No connection resolver set; connection {} not restored", id);
			then.accept(null);
		} else {
			// When, and on which thread, the callback runs is up to the resolver.
			resolver.resolve(id, then);
		}
	}

	/** The id saved under the key (as text), or null. */
	public static UUID idOf(Object saved) {
		if (saved instanceof UUID) {
			return (UUID) saved;
		}
		// An empty string yields null without trying to parse it.
		if (saved instanceof String && !((String) saved).isEmpty()) {
			try {
				return UUID.fromString((String) saved);
			} catch (IllegalArgumentException e) {
				// Malformed text is logged and treated as having no saved id.
				Logger.warn("Saved connection id {} is not a UUID", saved);
			}
		}
		return null;
	}
}
