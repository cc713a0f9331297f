/*
 * Shared base of the single-file imports: it keeps the source path and the MongoTarget, validates
 * them in a fixed order and saves them as a map. Subclasses supply fileKind for the messages and
 * call check at the start of run. They rebuild themselves in fromMap through read, which fills
 * this object and returns it typed as the subclass.
 */
package t3.utils.export.jobs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** An import from a file or folder into a target database (and collection). */
public abstract class FileImportConfig extends JobConfig {

	protected String path = "";
	protected MongoTarget target = new MongoTarget();

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path == null ? "" : path;
	}

	public MongoTarget getTarget() {
		return target;
	}

	public void setTarget(MongoTarget target) {
		this.target = target;
	}

	/** What the file is, e.g. "JSON file". */
	protected abstract String fileKind();

	@Override
	public String validate() {
		if (isBlank(path)) {
			return "Choose the " + fileKind() + ".";
		}
		String problem = target.validate("target");
		// The collection is only required once the connection and database pass.
		// MongoTarget.validate accepts a null collection, so this check catches it for imports
		// into one collection.
		if (problem == null && needsCollection() && isBlank(target.collection)) {
			problem = "Enter the target collection.";
		}
		return problem;
	}

	/** Whether the import goes into one collection (false: the collections are named by the files). */
	protected boolean needsCollection() {
		return true;
	}

	protected void check() {
		String problem = validate();
		if (problem != null) {
			throw new IllegalStateException(problem);
		}
	}

	@Override
	public Map toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("path", path);
		map.put("target", target.toMap());
		return map;
	}

	/** Reads what toMap wrote into this configuration; returns it. */
	protected <T extends FileImportConfig> T read(Map map) {
		path = text(map, "path");
		// A missing target map gives an empty MongoTarget, which validate then reports.
		target = MongoTarget.fromMap((Map) map.get("target"));
		@SuppressWarnings("unchecked")
		T self = (T) this;
		return self;
	}

	@Override
	public String getSummary() {
		return "From: " + path + "\nTo: " + target.describe() + (target.drop ? " (dropped first)" : "");
	}

	@Override
	public List<UUID> getConnectionIds() {
		return target.ids();
	}
}
