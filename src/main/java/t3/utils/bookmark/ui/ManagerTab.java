/*
 * Lists the contexts the manager dialog can be opened for, each with a window title and a tab
 * name. fromOrdinal turns an index into a constant, returning null when it is out of range.
 * getQueryType returns script nouns only for INTELLI_SHELL and query nouns for anything else, null
 * included.
 */
package t3.utils.bookmark.ui;

import t3.utils.NounForms;

/**
 * Tab navigator enumerator
 */
public enum ManagerTab
{	
	COLLECTION_TAB("Query history and query browser", "Collection"), 
	INTELLI_SHELL("Script history and script browser", "IntelliShell"), 
	SQL_TAB("Query history and query browser", "SQL"), 
	AGGREGATION_EDITOR("Query history and query browser", "Aggregate"),
	BOOKMARK_MANAGER("Bookmark Manager", "Query Manager"),
	MY_RESOURCES("My resources", "My queries");
	
	private final String managerTabTitle;
	private final String tabName;
	
	ManagerTab(String title, String tabName)
	{
		this.managerTabTitle = title;
		this.tabName = tabName;
	}
	
	public String getManagerTabTitle() {
		return managerTabTitle;
	}
	
	public String getTabName() {
		return tabName;
	}

	public static ManagerTab fromOrdinal(int ordinal) {
		ManagerTab[] types = ManagerTab.values();
		// For example, 5 gives MY_RESOURCES, while 6 and -1 give null.
		return ordinal >= 0 && ordinal < types.length ? types[ordinal] : null;
	}
    
    public static NounForms getQueryType(Object selectedTab) {
        // INTELLI_SHELL.equals(null) is false, so a null argument gets the query nouns.
        if( INTELLI_SHELL.equals(selectedTab)) {
            return new NounForms("script","scripts");
        } else {
            return new NounForms("query", "queries");
        }
    }
}
