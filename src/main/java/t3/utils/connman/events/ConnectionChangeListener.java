/*
 * Tells listeners that saved connections changed; SqlConnectionStore calls it after every save.
 */
package t3.utils.connman.events;

/** Told when the saved connections (MongoDB or SQL) change: added, edited or removed. */
@FunctionalInterface
public interface ConnectionChangeListener {
	void connectionsChanged();
}
