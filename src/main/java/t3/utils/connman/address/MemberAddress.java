/*
 * Marks the address of one replica-set member; equality is ServerAddress's.
 */
package t3.utils.connman.address;

/** The address of one replica-set member a connection is opened to directly. */
public class MemberAddress extends ServerAddress {

	public MemberAddress(String host, int port) {
		super(host, port);
	}
}
