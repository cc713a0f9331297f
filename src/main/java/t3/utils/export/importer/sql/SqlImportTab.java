/*
 * Forwards SQL import tab creation to SqlImportPanel.create with the same document, tab, job and
 * name; the private constructor keeps the class from being instantiated.
 */
package t3.utils.export.importer.sql;

import t3.utils.export.ImportJob;
import t3.utils.export.imports.sql.SqlImportPanel;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/**
 * Opens the SQL import tab (SqlImportPanel) for a saved SQL import task.
 */
public final class SqlImportTab {

	private SqlImportTab() {
	}

	public static SqlImportPanel create(TabDocument document, ClosableTab tab, ImportJob job, String name) {
		return SqlImportPanel.create(document, tab, job, name);
	}
}
