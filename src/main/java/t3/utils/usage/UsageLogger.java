/*
 * Singleton that writes usage events as debug-level log lines of the form "usage: <event>
 * (<detail>, ...)". Each public method maps one event to a fixed phrase and passes its arguments
 * as details. The version and license type are kept from their setters and written only by run().
 * The add and edit methods wrap an action: they run it first and then log its returned value.
 */
package t3.utils.usage;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

/**
 * Usage events: written to the local log only; nothing is sent anywhere.
 */
public final class UsageLogger {

	public static final UsageLogger INSTANCE = new UsageLogger();

	/**
	 * Volatile so that values set on one thread are seen by run() on another; both stay empty
	 * until set.
	 */
	private volatile String appVersion = "";
	private volatile String licenseType = "";

	private UsageLogger() {
	}

	/**
	 * Details become text through String.valueOf, so null prints as "null". For example,
	 * log("connected", conn, "toolbar") writes "usage: connected (conn, toolbar)", and an event
	 * with no details writes the phrase alone.
	 */
	private void log(String event, Object... details) {
		Logger.debug("usage: {}{}", event, details.length == 0 ? ""
				: Arrays.stream(details).map(String::valueOf).collect(Collectors.joining(", ", " (", ")")));
	}

	public void setAppVersion(String version) {
		appVersion = version;
	}

	public void setLicenseType(String type) {
		licenseType = type;
	}

	/** Marks the start of a session. */
	public void run() {
		// Logs whatever was set beforehand; with neither setter called, the line reads "usage:
		// session started (, )".
		log("session started", appVersion, licenseType);
	}

	/** Runs the action and logs the added saved query with its outcome; returns the outcome. */
	public <T> T logBookmarkAdded(Object tab, Object trigger, Supplier<T> action) {
		// The action runs before logging, so the logged outcome is the real result; if the action
		// throws, nothing is logged and the exception propagates.
		T outcome = action.get();
		log("saved query added", tab, trigger, outcome);
		return outcome;
	}

	/** Runs the edit and logs it with its outcome; returns the outcome. */
	public <T> T editAndLogBookmark(Object tab, Object trigger, Supplier<T> edit) {
		T outcome = edit.get();
		log("saved query edited", tab, trigger, outcome);
		return outcome;
	}

	/**
	 * Unlike the add and edit methods, this runs nothing and only records the event.
	 */
	public void logBookmarkApplied(Object tab, Object source) {
		log("saved query applied", tab, source);
	}

	public void logBookmarkExecuted(String tab, boolean modified) {
		// The flag is logged as a word rather than as true or false.
		log("saved query executed", tab, modified ? "modified" : "as saved");
	}

	public void logRunTaskUnits(Object taskType, String label, boolean all) {
		// The all flag distinguishes running every unit from running the current selection.
		log("task units run", taskType, label, all ? "all" : "selection");
	}

	public void logRanAnalysisInSchemaExplorer(String sampleMode, boolean random, boolean limited, boolean hasDatabase, boolean hasCollection) {
		// The flags are logged in order, for example "(<mode>, true, false, true, false)".
		log("schema analysis run", sampleMode, random, limited, hasDatabase, hasCollection);
	}

	public void logExecutedQueryInSqlTab(String resultTab, String viewMode, String scope) {
		log("SQL query run", resultTab, viewMode, scope);
	}

	public void logOpenedFileInSqlTab(Object path) {
		log("file opened in SQL tab", path);
	}

	public void logInAppRegistrationCancelPressed(String page) {
		log("registration cancelled", page);
	}

	public void logConnected(Object connection, Object trigger) {
		log("connected", connection, trigger);
	}

	public void logDisconnected(Object connection) {
		log("disconnected", connection);
	}

	public void logDatabaseCount(Object connection, int count) {
		// The count follows the connection's text as a plain number.
		log("databases listed", connection, count);
	}

	public void logCollectionCount(Object database, int count) {
		log("collections listed", database, count);
	}

	public void logClickOnToolbarIcon(String id) {
		log("toolbar clicked", id);
	}

	public void logOpenExportTab(Object exportables, Object format, Object migrateTo) {
		log("export tab opened", exportables, format, migrateTo);
	}

	public void logOpenedStoredJsManager() {
		log("stored functions opened");
	}

	public void logOpenedAggregationScreen() {
		log("aggregation editor opened");
	}

	public void logOpenedCreateView() {
		log("create view opened");
	}

	public void logOpenedEditView() {
		log("edit view opened");
	}

	public void logOpenedCollectionView() {
		log("collection tab opened");
	}

	public void logOpenedCollectionViewCustomPageSize() {
		log("collection tab opened with custom page size");
	}

	public void logOpenedViewView() {
		log("view tab opened");
	}

	public void logOpenedReferenceView() {
		log("reference opened");
	}

	public void logIndexAdd() {
		log("index editor opened to add");
	}

	public void logIndexModify() {
		log("index editor opened to modify");
	}

	public void logOpenedIndexTab() {
		log("index tab opened");
	}

	public void logDataMaskingOpened() {
		log("data masking opened");
	}

	public void logOpenedUsersTab() {
		log("users tab opened");
	}

	public void logOpenedRolesTab() {
		log("roles tab opened");
	}

	public void logOpenedConnectionFromToolbarDropDown() {
		log("connection opened from toolbar");
	}

	public void logOpenedConnectionFromMyConnectionResources() {
		log("connection opened from My Resources");
	}

	public void logOpenedSqlImportTab() {
		log("SQL import opened");
	}

	public void logIntelliShellScriptTabOpened() {
		log("script tab opened");
	}

	public void logOpenedMigrationFromSqlTab() {
		log("migration from SQL opened");
	}

	public void logOpenedMigrationToSqlTab() {
		log("migration to SQL opened");
	}

	public void logOpenedMapReduceScreen() {
		log("map-reduce opened");
	}

	public void logOpenedSearchTab() {
		log("value search opened");
	}

	public void logOpenedDataCompareAndSync() {
		log("data compare opened");
	}

	public void logOpenedCurrentOps() {
		log("current operations opened");
	}

	public void logOpenedSqlTab() {
		log("SQL tab opened");
	}

	public void logOpenedIntelliShell() {
		log("IntelliShell opened");
	}

	public void logOpenedSchemaExplorer() {
		log("schema explorer opened");
	}

	public void logOpenedGridFsTab() {
		log("GridFS tab opened");
	}
}
