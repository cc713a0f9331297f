/*
 * Describes one job source as a connection, database and collection (through ExportItem), together
 * with the labels a tree or list shows for it and the map it is saved as;
 * ExportSourceFactory.create reads that map back by its type.
 */
package t3.utils.export.source;

import java.util.Map;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.export.items.ExportItem;

/**
 * A job's source: a collection or view of a saved connection. Shown as "connection > database >
 * collection"; saved as a map whose "type" names its {@link ExportSourceType}.
 */
public interface ExportSource extends ExportItem {

	ExportSourceType getType();

	/** Whether the source can be used: its connection is among the saved ones and it has names. */
	boolean isValid();

	StyledString getStyledLabel();

	String getRootName();

	String getFirstLevelName();

	String getSecondLevelName();

	String getFirstLevelStyle();

	String getSecondLevelStyle();

	Map toMap();
}
