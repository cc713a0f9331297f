/*
 * Lists the icon names. IconLoader builds each icon's path from the constant's exact spelling, so
 * each name here is also part of a resource file name.
 */
package t3.utils.gui.icons;

/** The names of the program's icons (see {@link IconLoader}). */
public enum IconName {
	/**
	 * Renaming a constant changes its path; for example, GlobalToolBarSQL maps to
	 * t3/utils/icons/GlobalToolBarSQL.png. Spelling and case must stay as they are, including
	 * GlobalToolbarReschema with its lower-case b.
	 */
	Add, Aggregation, BreadcrumbSeparator, CollapseUp, Database, Delete, DocumentAdd, Duplicate, Edit,
	ExpandDown, Explain, File, FolderBookmarks, FolderConnections, FolderSqlConnections,
	GenerateDocumentation, GlobalToolBarAggregation, GlobalToolBarCollection, GlobalToolBarConnect,
	GlobalToolBarDCS, GlobalToolBarDataMasking, GlobalToolBarDisableTrial, GlobalToolBarExport,
	GlobalToolBarFeedback, GlobalToolBarGoToFree, GlobalToolBarImport, GlobalToolBarIntelliShell,
	GlobalToolBarMapReduce, GlobalToolBarResumeTrial, GlobalToolBarRoles, GlobalToolBarSQL,
	GlobalToolBarSQLMigration, GlobalToolBarSchema, GlobalToolBarTasks, GlobalToolBarUsers,
	GlobalToolbarReschema, History, Index, Info, IntelliShell, LargeQueryBookmark, LargeSQLBookmark,
	LoadBookmark, LocalFolder, NewBookmarkFolder, NewQueryIcon, Open, OpenConnectionsTreeCollection,
	OpenConnectionsTreeFolder, OpenConnectionsTreeGridFsBucket, OpenConnectionsTreeView, OpenFile,
	OpenTask, QueryBookmark, ResourceInfoPaneFolder, Run, RunSelection, SQL, Save, SaveAs, SaveAsFile,
	SaveAsTask, Server, SliderDotEnabled, TasksSchedule, TeamSharingAddFolder, TeamSharingFolder, Tick,
	UserColor, Warning;
}
