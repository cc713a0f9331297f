/*
 * Singleton whose getAccount builds a new identity from IdGenerator on every call, so a changed
 * e-mail setting shows up at once.
 */
package t3.common.session;

import t3.common.identity.IdGenerator;
import t3.common.identity.UserIdentity;

/** The signed-in user of team sharing: the email in the settings. */
public final class SessionHolder {

	private static final SessionHolder INSTANCE = new SessionHolder();

	public static SessionHolder getInstance() {
		return INSTANCE;
	}

	public UserIdentity getAccount() {
		return new IdGenerator().getCurrentUser();
	}
}
