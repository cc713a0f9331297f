/*
 * Builds a new UserIdentity on every call from the settings' e-mail and the JVM's user.name
 * property. getCurrentUser only delegates to generate.
 */
package t3.common.identity;

import t3.utils.settings.AppSettings;

/**
 * The user's identity: the e-mail address in the settings (userEmail), else one made from the
 * system user name; the name is the system user name.
 */
public class IdGenerator {

	public UserIdentity generate() {
		String name = System.getProperty("user.name", "user");
		String email = AppSettings.getInstance().getUserEmail();
		if (email == null || email.isBlank()) {
			// A blank or missing e-mail becomes name@localhost, used as both id and address. With
			// user.name unset, for example, this gives user@localhost.
			email = name + "@localhost";
		}
		return new UserIdentity(email, email, name);
	}

	public UserIdentity getCurrentUser() {
		return generate();
	}
}
