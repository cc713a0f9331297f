/*
 * Fills a viewer column with each DisplayItem's target label; for a UnitRow that is empty without
 * a target, the stored invalid path when the target is marked invalid, and otherwise the target's
 * description.
 */
package t3.eldanex.gui.intellishell.label;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.intellishell.model.DisplayItem;

public class TargetLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        DisplayItem unit = (DisplayItem)element;
        return unit.getTargetLabel();
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }


}
