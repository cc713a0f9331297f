/*
 * Supplies the currently selected items, possibly as an empty list.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;

/** The objects selected in the connection tree (collections, views ...), maybe none. */
public interface SelectionProvider {
	List<?> getSelectedItems();
}
