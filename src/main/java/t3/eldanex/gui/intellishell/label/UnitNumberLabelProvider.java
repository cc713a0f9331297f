/*
 * Shows each UnitRow's position number in a viewer column, as decimal text taken from its index.
 */
package t3.eldanex.gui.intellishell.label;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.intellishell.model.DisplayItem;
import t3.eldanex.gui.intellishell.model.UnitRow;

public class UnitNumberLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        DisplayItem unit = (DisplayItem)element;

        // Other DisplayItem kinds carry no index, so they get null text; a row with index 3 shows
        // "3".
        if(unit instanceof UnitRow){
            UnitRow row = (UnitRow)unit;
            return Integer.toString(row.getIndex());
        }
        return null;
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }


}
