/*
 * Tree node for a view that keeps the view's definition, so its label and source name follow the
 * latest definition passed to setDefinition; it always reports itself read-only.
 */
package t3.utils.conntree;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.connman.ViewDefinition;
import t3.utils.conntree.folders.DatabaseObjectNode;

/** A view in its database's views folder. */
public class SchemaSource extends DataSource {
	private ViewDefinition definition;

	public SchemaSource(ViewDefinition definition, DatabaseObjectNode folder) {
		super(definition.name, folder);
		this.definition = definition;
	}

	public ViewDefinition getDefinition() {
		return definition;
	}

	public void setDefinition(ViewDefinition definition) {
		this.definition = definition;
		// Taking the name from the new definition makes a renamed view relabel the node.
		setName(definition.name);
	}

	/** The collection (or view) the view reads. */
	public String getViewOn() {
		return definition.viewOn;
	}

	@Override
	public String getKind() {
		return "view";
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public StyledString getStyledLabel() {
		// The source is appended in qualifier style, e.g. a view "v" on "orders" shows as "v
		// (orders)".
		return new StyledString(getName()).append(" (" + definition.viewOn + ")", StyledString.QUALIFIER_STYLER);
	}
}
