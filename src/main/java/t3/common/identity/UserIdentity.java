/*
 * Immutable value describing the user. The id and e-mail are separate fields, but IdGenerator
 * fills both with the same address.
 */
package t3.common.identity;

/** Who the user is towards the servers: an e-mail address (also the user id) and a name. */
public class UserIdentity {

	private final String userId;
	private final String email;
	private final String name;

	public UserIdentity(String userId, String email, String name) {
		this.userId = userId;
		this.email = email;
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Renders as Name <email>, the usual mail-header form.
		return name + " <" + email + ">";
	}
}
