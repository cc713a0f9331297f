/*
 * Turns a connection's configured read preference text into a driver ReadPreference, and uses
 * primary when nothing is configured.
 */
package t3.utils.connman.readpref;

import java.util.Optional;

import com.google.common.base.Strings;
import com.mongodb.ReadPreference;

import t3.utils.connman.ConnectionSettings;

/** The read preference a connection asks for. */
public final class ReadPreferences {

	private ReadPreferences() {
	}

	/** The configured mode (primary, secondaryPreferred ...), empty when none is set. */
	public static Optional<String> getMode(ConnectionSettings settings) {
		String mode = settings == null ? null : settings.getReadPreference();
		// Null settings, a null mode and an empty string all give an empty Optional.
		return Strings.isNullOrEmpty(mode) ? Optional.empty() : Optional.of(mode);
	}

	public static ReadPreference toReadPreference(ConnectionSettings settings) {
		// The mode text goes to the driver's ReadPreference.valueOf unchanged, so it must be a
		// name the driver knows.
		return getMode(settings).map(ReadPreference::valueOf).orElse(ReadPreference.primary());
	}
}
