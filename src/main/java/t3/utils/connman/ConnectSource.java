/*
 * Offers QUICK_CONNECT as a constant alias of the matching ConnectTrigger value; the class has no
 * instances.
 */
package t3.utils.connman;

/** Where a connect came from, when it is not one of the {@link ConnectTrigger}s' places. */
public final class ConnectSource {
	public static final ConnectTrigger QUICK_CONNECT = ConnectTrigger.QUICK_CONNECT;

	private ConnectSource() {
	}
}
