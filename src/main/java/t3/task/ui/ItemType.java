/*
 * Lists every kind of saved task with its file name, display label and the licensed feature it
 * needs. isCreatable filters the kinds offered in the New Task dialog. canBeUsedWithCurrentLicense
 * combines the kind's feature with the licence state read from FeatureGate.
 */
package t3.task.ui;

import t3.utils.Feature;
import t3.utils.FeatureGate;

/**
 * The kinds of saved task (one per task tab), with the name written in task files and the
 * licensed feature each needs (none for the free ones).
 */
public enum ItemType {
	FOLDER("folder", "Folder", Feature.TASKS),
	LOCALRESOURCESNODE("localResourcesNode", "Local resources", Feature.TASKS),
	JSON_IMPORT("jsonImport", "JSON Import", null),
	CSV_IMPORT("csvImport", "CSV Import", null),
	BSON_ARCHIVE_IMPORT("bsonArchiveImport", "BSON Archive Import", null),
	BSON_FOLDER_IMPORT("bsonFolderImport", "BSON Folder Import", null),
	COLLECTION_IMPORT("collectionImport", "Collection Import", null),
	SQL_IMPORT("sqlImport", "SQL Import", Feature.SQL_IMPORT),
	EXPORT("export", "Export", null),
	MIGRATION_TO_SQL("migrationToSql", "Migration to SQL", Feature.SQL_MIGRATION),
	MIGRATION_FROM_SQL("migrationFromSql", "Migration from SQL", Feature.SQL_MIGRATION),
	RESCHEMA("reschema", "Reschema", Feature.RESCHEMA),
	DCS("dcs", "Data Compare and Sync", Feature.COMPARE_AND_SYNC),
	DATA_MASKING("dataMasking", "Data Masking", Feature.DATA_MASKING),
	INTELLISHELL_SCRIPT("intelliShellScript", "IntelliShell Script", Feature.INTELLISHELL),
	UNREADABLE("unreadable", "Unreadable task", Feature.TASKS);

	private final String type;
	private final String description;
	/**
	 * Null for kinds open to every licence.
	 */
	private final Feature feature;

	ItemType(String type, String description, Feature feature) {
		this.type = type;
		this.description = description;
		this.feature = feature;
	}

	/** The name written in task files. */
	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	/** Whether a user can create a task of this kind (folders and placeholders excluded). */
	public boolean isCreatable() {
		// Folders, the local-resources node and unreadable placeholders come only from the library
		// itself.
		return this != FOLDER && this != LOCALRESOURCESNODE && this != UNREADABLE;
	}

	/**
	 * Whether the licence in force covers this kind; with trialOnly, whether a trial licence in
	 * force covers it.
	 */
	public boolean canBeUsedWithCurrentLicense(boolean trialOnly) {
		// A kind without a feature is always granted.
		boolean granted = feature == null || FeatureGate.isEnabled(feature);
		// With trialOnly even a free kind yields false unless the licence is a trial; e.g.
		// JSON_IMPORT under a full licence gives true with trialOnly false and false with
		// trialOnly true.
		return trialOnly ? granted && FeatureGate.getLicenseStatus().isTrial() : granted;
	}

	@Override
	public String toString() {
		// Widgets that display the constant show its label.
		return description;
	}
}
