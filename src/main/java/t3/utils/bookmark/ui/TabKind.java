/*
 * Tab kinds whose title patterns are filled with the capitalized item noun of a ManagerTab.
 */
package t3.utils.bookmark.ui;

public enum TabKind
{
	HISTORY("%s history"), 
	BOOKMARK("%s browser");

	TabKind(String title)
	{
		this.tabTitle = title;
	}
	
	public String getTabTitle(final ManagerTab activeTab){ 
		return String.format(tabTitle, ManagerTab.getQueryType(activeTab).capitalized());
	}

	private final String tabTitle;
}
