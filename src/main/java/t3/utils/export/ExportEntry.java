/*
 * Holds a kind and a path, with value equality over both and a display string of the path alone;
 * setPath changes the path while the kind stays fixed.
 */
package t3.utils.export;

import java.util.Objects;

/** A place on disk a job writes to: its kind ("folder", "file") and path. */
public class ExportEntry {
	// Field names are looked up by name in IntelliShellScriptJob.registerConverters
	protected String bzF; // kind
	protected String bvy; // path

	public ExportEntry(String kind, String path) {
		this.bzF = kind;
		this.bvy = path;
	}

	public String getType() {
		return bzF;
	}

	public String getPath() {
		return bvy;
	}

	public void setPath(String path) {
		this.bvy = path;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// getClass is used rather than instanceof, so a SharedUserItem never equals a plain
		// ExportEntry, even with the same kind and path.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExportEntry e = (ExportEntry) o;
		return Objects.equals(bzF, e.bzF) && Objects.equals(bvy, e.bvy);
	}

	@Override
	public int hashCode() {
		return Objects.hash(bzF, bvy);
	}

	@Override
	public String toString() {
		return bvy;
	}
}
