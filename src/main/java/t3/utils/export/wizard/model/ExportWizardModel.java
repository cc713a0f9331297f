/*
 * Gathers the export wizard's answers: a source list that callers edit in place, a filter that is
 * never null, and a target that starts as relaxed JSON with an empty path. toConfig packs the
 * current values into a new ExportConfig on each call.
 */
package t3.utils.export.wizard.model;

import java.util.ArrayList;
import java.util.List;

import t3.utils.export.ExportFormat;
import t3.utils.export.ExportTarget;
import t3.utils.export.jobs.ExportConfig;
import t3.utils.export.source.ExportSource;

/** The export wizard's answer: the collections to export, the filter and the target. */
public class ExportWizardModel {

	private final List<ExportSource> sources = new ArrayList<>();
	private String filter = "";
	private ExportTarget target = new ExportTarget(ExportFormat.JSON_RELAXED, "");

	/** The collections (ExportSource objects). */
	public List<ExportSource> getSource() {
		// Returns the live list, not a copy; the wizard adds and removes sources through it.
		return sources;
	}

	public ExportTarget getTarget() {
		return target;
	}

	public void setTarget(ExportTarget target) {
		this.target = target;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		// Null is stored as empty, so getFilter never returns null.
		this.filter = filter == null ? "" : filter;
	}

	/** The export the answers describe. */
	public ExportConfig toConfig() {
		return new ExportConfig(sources, target, filter);
	}
}
