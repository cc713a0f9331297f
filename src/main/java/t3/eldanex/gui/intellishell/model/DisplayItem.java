/*
 * Lets the label providers read a row's description, target label, tooltip and styled label
 * without knowing its concrete type.
 */
package t3.eldanex.gui.intellishell.model;

import org.eclipse.jface.viewers.StyledString;

public interface DisplayItem {
    String getDescription();
    String getTargetLabel();

    String getTooltip();

    StyledString getStyledLabel();
}
