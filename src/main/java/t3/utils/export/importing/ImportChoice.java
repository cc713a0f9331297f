/*
 * Pairs each import source the wizard offers with a description and the ItemType whose tab
 * performs it; of maps a task type back to its choice.
 */
package t3.utils.export.importing;

import t3.task.ui.ItemType;

/** What the import wizard offers to import from. */
public enum ImportChoice {
	JSON("A JSON file (an array of documents, or one document a line)", ItemType.JSON_IMPORT),
	CSV("A CSV file with a header row", ItemType.CSV_IMPORT),
	SQL("Tables of an SQL database", ItemType.SQL_IMPORT),
	BSON_ARCHIVE("A BSON archive (mongodump --archive)", ItemType.BSON_ARCHIVE_IMPORT),
	BSON_FOLDER("A BSON dump folder (one .bson file a collection)", ItemType.BSON_FOLDER_IMPORT),
	COLLECTION("Another collection (any open connection)", ItemType.COLLECTION_IMPORT);

	private final String description;
	private final ItemType taskType;

	ImportChoice(String description, ItemType taskType) {
		this.description = description;
		this.taskType = taskType;
	}

	public String getDescription() {
		return description;
	}

	/** The task type whose tab does this import. */
	public ItemType getTaskType() {
		return taskType;
	}

	public static ImportChoice of(ItemType type) {
		for (ImportChoice choice : values()) {
			// Compares by identity; each constant has its own ItemType, so at most one matches,
			// and a null or unlisted type gives null.
			if (choice.taskType == type) {
				return choice;
			}
		}
		return null;
	}
}
