/*
 * Keys under which StoreModel keeps an editor's last path; SQLTAB stores under sqlTab.
 */
package t3.eldanex.gui.store;

/** The editors whose last used file paths are remembered (StoreModel). */
public enum StoreKind {
	SQLTAB("sqlTab");

	private final String storeKey;

	StoreKind(String storeKey) {
		this.storeKey = storeKey;
	}

	public String getStoreKey() {
		return storeKey;
	}
}
