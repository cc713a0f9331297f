/*
 * Loads the settings once per data folder into this Gson-mapped object, lets code read and change
 * them, and writes them back as indented JSON. The typed setters only update a field and tell the
 * SettingsListeners the key that changed; nothing reaches the disk until save(). The free-form
 * values map and the named sections are wrapped by ConfigStore and Section, which save the whole
 * file when they change. file and listeners are transient, so they are never written and load sets
 * them again.
 */
package t3.utils.settings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import t3.utils.AppInfo;
import t3.utils.AppPaths;
import t3.utils.ConfigStore;
import t3.utils.connman.version.Version;

/**
 * The program's settings, kept as JSON in settings.json in the data folder. Settings and
 * IniSettings are this class under other names. Setters tell the listeners which keys changed;
 * save() writes the file.
 */
public class AppSettings {

	/**
	 * Created lazily by getInstance. load does not set it, so loading another file never replaces
	 * the shared instance.
	 */
	private static AppSettings instance;

	private transient Path file;
	/**
	 * Copy-on-write, so fireChanged can walk the list while listeners are added or removed, even
	 * from inside a callback.
	 */
	private transient List<SettingsListener> listeners = new CopyOnWriteArrayList<>();

	// Servers, all on this machine by default (the stand-ins in stubs/).
	private String licenceServerUrl = "http://127.0.0.1:8741";
	private String sharingServerUrl = "http://127.0.0.1:8742";
	private String feedUrl = "http://127.0.0.1:8743";
	private boolean checkForUpdates = true;

	private String installationId;
	private AppInfo lastShownVersion;
	private String lastVersion;
	/**
	 * Kept as plain strings in the file; getSeenVersions parses them on each call.
	 */
	private List<String> seenVersions = new ArrayList<>();
	private boolean showWhatsNew = true;
	private boolean stateValid = true;
	private boolean startupActionEnabled;
	private boolean noticePending;
	private String userEmail;

	private int pageSize = 50;
	private int batchSize = 100;
	private boolean autoSuggest = true;
	private boolean autoLoadEnabled = true;
	private boolean openOnConnect = true;
	private boolean collectionInTabTitle = true;
	private boolean duplicateTabs;
	private ResultViewMode resultViewMode = ResultViewMode.TREE;
	private ValueFormat valueFormat = ValueFormat.SHELL;
	private String dateDisplayFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	private String dateDisplayTimeZone = "UTC";
	private int iconSize = 24;
	private boolean showLabels = true;

	/**
	 * The arrays are stored and handed out as they are, so callers change weights in place and
	 * need save() to keep them.
	 */
	private Map<String, int[]> sashWeights = new LinkedHashMap<>();
	/**
	 * The backing map of every ConfigStore returned by store().
	 */
	private Map<String, Object> values = new LinkedHashMap<>();
	/**
	 * Maps a section name to its key/value map; getSection adds missing sections on first request.
	 */
	private Map<String, Map<String, String>> sections = new LinkedHashMap<>();

	protected AppSettings() {
	}

	/** The settings of this data folder, read once. */
	public static synchronized AppSettings getInstance() {
		// Synchronized so that two threads asking at once do not both read the file; later calls
		// return the same object.
		if (instance == null) {
			instance = load(AppPaths.resolve("settings.json"));
		}
		return instance;
	}

	public static AppSettings instance() {
		return getInstance();
	}

	/** Reads a settings file; a missing or unreadable file gives the defaults. */
	public static AppSettings load(Path file) {
		AppSettings settings = null;
		// A missing path or a directory skips reading. A file that Gson reads as null, such as an
		// empty one, also falls back to new AppSettings().
		if (Files.isRegularFile(file)) {
			try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				settings = gson().fromJson(in, AppSettings.class);
			} catch (IOException | RuntimeException e) {
				Logger.warn(e, "Cannot read the settings file {}, using defaults", file);
			}
		}
		if (settings == null) {
			settings = new AppSettings();
		}
		// Transient fields are not read from the file, so the target path and a fresh, empty
		// listener list are set here on every instance, including the default one.
		settings.file = file;
		settings.listeners = new CopyOnWriteArrayList<>();
		return settings;
	}

	private static Gson gson() {
		return new GsonBuilder().setPrettyPrinting().create();
	}

	/** Writes the settings file. */
	public synchronized void save() {
		try {
			// Creates the data folder when it is missing, so the first save can succeed.
			Files.createDirectories(file.getParent());
			// Writes to settings.json.tmp beside the target and then moves it over the old file,
			// so an error while writing leaves the previous settings intact.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
				gson().toJson(this, out);
			}
			Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// Failures are only logged; callers cannot tell whether the save succeeded.
			Logger.error(e, "Cannot save the settings to {}", file);
		}
	}

	public void addListener(SettingsListener listener) {
		listeners.add(listener);
	}

	public void addChangeListener(SettingsListener listener) {
		addListener(listener);
	}

	public void removeListener(SettingsListener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners that these settings changed. */
	public void fireChanged(String... keys) {
		// Every listener gets the same immutable list. For example, setPageSize(100) sends
		// [pageSize]. List.of throws NullPointerException for a null key.
		List<String> changed = List.of(keys);
		for (SettingsListener listener : listeners) {
			listener.settingsChanged(changed);
		}
	}

	/** Named values of other classes (e.g. "AppWindow.shell."), saved on each change. */
	public ConfigStore store() {
		// Each call wraps the same live values map with save as its callback, so stores made at
		// different times see each other's entries.
		return new ConfigStore(values, this::save);
	}

	/** A named section of key/value strings, e.g. "CodeGeneration". */
	public Section getSection(String name) {
		// computeIfAbsent keeps an empty map for an unknown name, so the Section writes into the
		// very map that save() serialises.
		return new Section(sections.computeIfAbsent(name, n -> new LinkedHashMap<>()));
	}

	/** One section of the settings. */
	public final class Section {
		private final Map<String, String> entries;

		Section(Map<String, String> entries) {
			this.entries = entries;
		}

		public String getValue(String key) {
			return entries.get(key);
		}

		public void setValue(String key, String value) {
			// Saves the whole file after each put but tells no listener.
			entries.put(key, value);
			save();
		}
	}

	public String getLicenceServerUrl() {
		return licenceServerUrl;
	}

	public void setLicenceServerUrl(String url) {
		licenceServerUrl = url;
		fireChanged("licenceServerUrl");
	}

	public String getSharingServerUrl() {
		return sharingServerUrl;
	}

	public void setSharingServerUrl(String url) {
		sharingServerUrl = url;
		fireChanged("sharingServerUrl");
	}

	public String getFeedUrl() {
		return feedUrl;
	}

	public void setFeedUrl(String url) {
		feedUrl = url;
		fireChanged("feedUrl");
	}

	public boolean isCheckForUpdates() {
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean check) {
		checkForUpdates = check;
		fireChanged("checkForUpdates");
	}

	public String getInstallationId() {
		return installationId;
	}

	public void setInstallationId(String id) {
		installationId = id;
		fireChanged("installationId");
	}

	/** The version whose features dialog was shown, or null before the first start. */
	public AppInfo getLastShownVersion() {
		return lastShownVersion;
	}

	public void setLastShownVersion(AppInfo version) {
		lastShownVersion = version;
		fireChanged("lastShownVersion");
	}

	/** The version of the last run, or null. */
	public Version getLastVersion() {
		// Parsed from the stored string on every call; setLastVersionString is what changes that
		// string.
		return Version.parse(lastVersion);
	}

	/** The versions whose What's New was seen. */
	public Set<Version> getSeenVersions() {
		Set<Version> versions = new LinkedHashSet<>();
		// Entries that Version.parse turns into null are dropped, and duplicates collapse while
		// first-seen order is kept. The result is a read-only copy.
		seenVersions.stream().map(Version::parse).filter(Objects::nonNull).forEach(versions::add);
		return Collections.unmodifiableSet(versions);
	}

	public void setLastVersionString(String version) {
		lastVersion = version;
		fireChanged("lastVersion");
	}

	/** The version strings whose What's New was seen. */
	public List<String> getSeenVersionStrings() {
		// The live list, not a copy: changes made through it are written at the next save but
		// notify no listener.
		return seenVersions;
	}

	public boolean isShowWhatsNew() {
		return showWhatsNew;
	}

	public void setShowWhatsNew(boolean show) {
		showWhatsNew = show;
		fireChanged("showWhatsNew");
	}

	/** Whether the saved window state may be loaded; false makes the next start reset it. */
	public boolean isStateValid() {
		return stateValid;
	}

	public boolean isStartupActionEnabled() {
		return startupActionEnabled;
	}

	public boolean isNoticePending() {
		return noticePending;
	}

	public void setNoticePending(boolean pending) {
		noticePending = pending;
		fireChanged("noticePending");
	}

	/** The e-mail address the user goes by on the sharing server, or null. */
	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String email) {
		userEmail = email;
		fireChanged("userEmail");
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int size) {
		pageSize = size;
		fireChanged("pageSize");
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int size) {
		batchSize = size;
		fireChanged("batchSize");
	}

	public boolean isAutoSuggest() {
		return autoSuggest;
	}

	public void setAutoSuggest(boolean on) {
		autoSuggest = on;
		fireChanged("autoSuggest");
	}

	public boolean isAutoLoadEnabled() {
		return autoLoadEnabled;
	}

	public boolean isOpenOnConnect() {
		return openOnConnect;
	}

	public boolean isCollectionInTabTitle() {
		return collectionInTabTitle;
	}

	public boolean allowsDuplicateTabs() {
		return duplicateTabs;
	}

	public ResultViewMode getResultViewMode() {
		return resultViewMode;
	}

	public void setResultViewMode(ResultViewMode mode) {
		resultViewMode = mode;
		fireChanged("resultViewMode");
	}

	public ValueFormat getValueFormat() {
		return valueFormat;
	}

	public void setValueFormat(ValueFormat format) {
		valueFormat = format;
		fireChanged("valueFormat");
	}

	public String getDateDisplayFormat() {
		return dateDisplayFormat;
	}

	public String getDateDisplayTimeZone() {
		return dateDisplayTimeZone;
	}

	public ViewSettings getViewSettings() {
		// A snapshot of the four display settings; later setter calls do not change a ViewSettings
		// already returned.
		return new ViewSettings(resultViewMode, valueFormat, dateDisplayFormat, dateDisplayTimeZone);
	}

	/** The global toolbar's icon size in pixels. */
	public int iconSizeValue() {
		return iconSize;
	}

	public void setIconSize(int size) {
		iconSize = size;
		fireChanged("iconSize");
	}

	/** Whether the global toolbar shows labels. */
	public boolean showLabelsValue() {
		return showLabels;
	}

	public void setShowLabels(boolean show) {
		showLabels = show;
		fireChanged("showLabels");
	}

	/** Sash weights by key, e.g. the main window's splitter per monitor. */
	public Map<String, int[]> getSashWeights() {
		// The live map, so changes reach the file only through a later save().
		return sashWeights;
	}
}
