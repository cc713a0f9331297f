/*
 * Lists a database's views from the connection's cached contents. While collecting the names, it
 * also pushes each view's current definition into the view node already listed for it. As a
 * result, only views new to the folder are created, each from its matching definition.
 */
package t3.utils.conntree.folders;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.ViewInfo;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.SchemaSource;

/** The Views folder of a database. */
public class ViewsNode extends DatabaseObjectNode {

	public ViewsNode(DatabaseNode database) {
		super(database, "Views", "$Views");
	}

	@Override
	public void populate() {
		populateFrom(contents -> {
			List<String> names = new ArrayList<>();
			contents.getViews().forEach(view -> {
				names.add(view.name);
				// A view already listed takes its definition as loaded now (Edit View may have changed it).
				if (findChild(view.name) instanceof SchemaSource) {
					((SchemaSource) findChild(view.name)).setDefinition(view);
				}
			});
			return names;
		}, (name, contents) -> {
			for (ViewInfo view : contents.getViews()) {
				if (view.name.equals(name)) {
					return new SchemaSource(view, this);
				}
			}
			// Not reached in practice, since every name passed to sync was taken from the same
			// getViews list.
			return null;
		});
	}
}
