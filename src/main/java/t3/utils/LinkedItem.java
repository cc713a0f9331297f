/*
 * Pairs each linked web page with its menu title and address, both fixed per constant.
 */
package t3.utils;

/** Web pages the program links to (Help menu, SQL tab hints). */
public enum LinkedItem {
	TUTORIAL("SQL to MongoDB Mapping", "https://www.mongodb.com/docs/manual/reference/sql-comparison/"),
	DOCUMENTATION("MongoDB Documentation", "https://www.mongodb.com/docs/manual/");

	private final String title;
	private final String link;

	LinkedItem(String title, String link) {
		this.title = title;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	/**
	 * Returns the same address as getLink, for callers that ask for it by this name.
	 */
	public String url() {
		return link;
	}
}
