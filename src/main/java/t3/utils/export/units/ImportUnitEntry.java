/*
 * Wraps one SqlImportUnit with an enabled flag that starts on. getSource builds a new ImportSource
 * on each call, with no file path and the unit's source description.
 */
package t3.utils.export.units;

/**
 * One item of an import job: the unit and its source.
 */
public class ImportUnitEntry {

	private final SqlImportUnit unit;
	private boolean enabled = true;

	public ImportUnitEntry(SqlImportUnit unit) {
		this.unit = unit;
	}

	public SqlImportUnit getUnit() {
		return unit;
	}

	public ImportSource getSource() {
		return new ImportSource(null, unit.getSourceDescription());
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
