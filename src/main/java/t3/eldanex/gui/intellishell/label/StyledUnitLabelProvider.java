/*
 * Supplies a viewer column with each row's tooltip and styled text, both read straight from the
 * row's DisplayItem. As an IStyledLabelProvider it is meant to be wrapped by a
 * DelegatingStyledCellLabelProvider, which asks for getStyledText.
 */
package t3.eldanex.gui.intellishell.label;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.intellishell.model.DisplayItem;

public class StyledUnitLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider {

    @Override
    public String getToolTipText(Object element) {
        // Every element must be a DisplayItem, else the cast throws ClassCastException.
        DisplayItem unit = (DisplayItem)element;
        return unit.getTooltip();
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }


    @Override
    public StyledString getStyledText(Object element) {
        DisplayItem unit = (DisplayItem)element;
        return unit.getStyledLabel();
    }

}
