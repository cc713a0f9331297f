/*
 * Names the six ways a connect attempt can be started.
 */
package t3.utils.connman;

/** What started a connect (logged with the usage statistics). */
public enum ConnectTrigger {
	CONNECT, RECENT_CONNECTION, RECENT_CONNECTION_WELCOME_TAB, MY_RESOURCES, QUICK_CONNECT, RESTORE;
}
