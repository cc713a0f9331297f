/*
 * Builds a tree of named nodes in which each node registers itself with its parent when it is
 * constructed, so creating a node is the only way to add a child. getPath walks up through the
 * parents to form a dotted name, and it stops below a SOURCE node so that a source's name never
 * starts the path.
 */
package t3.utils.sqlexport.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of a field tree (data masking, schema scans): a named field or source with its parent
 * and children.
 */
public class SqlColumn {

	private final SqlColumn parent;
	private final String name;
	private final SqlType2 type;
	private final List<SqlColumn> children = new ArrayList<>();

	public SqlColumn(SqlColumn parent, String name, SqlType2 type) {
		this.parent = parent;
		this.name = name;
		this.type = type;
		// A null parent makes a root. Once a child is created it can't be detached.
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public SqlColumn getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public SqlType2 getType() {
		return type;
	}

	public List<SqlColumn> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** The dotted path from the root's first field. */
	public String getPath() {
		// Example: source users > address > city gives "address.city". The address node returns
		// only its own name because its parent is a SOURCE.
		if (parent == null || parent.getType() == SqlType2.SOURCE) {
			return name;
		}
		String above = parent.getPath();
		return above == null || above.isEmpty() ? name : above + "." + name;
	}

	@Override
	public String toString() {
		return name;
	}
}
