/*
 * Stores and reads a view exactly like a collection, with the view name in the collection slot;
 * only the type, the second-level style and the label suffix differ.
 */
package t3.utils.export.sources;

import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.connman.Connection;
import t3.utils.export.source.ExportSourceType;

/** A view of a saved connection as a job source (read like a collection). */
public class ExportView extends ExportCollection {

	public ExportView(Connection connection, String database, String view) {
		super(connection, database, view);
	}

	public ExportView(UUID connectionId, String database, String view) {
		super(connectionId, database, view);
	}

	@Override
	public ExportSourceType getType() {
		return ExportSourceType.VIEW;
	}

	@Override
	public String getSecondLevelStyle() {
		return "qualifier";
	}

	@Override
	public StyledString getStyledLabel() {
		// Appends a decorated " view" to the parent's label, e.g. v1 (shop @ Local) view.
		return super.getStyledLabel().append(" view", StyledString.DECORATIONS_STYLER);
	}
}
