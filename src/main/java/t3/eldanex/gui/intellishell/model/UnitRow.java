/*
 * Presents a ScriptJobUnit as a table row with its position index and an SWT tab item, answering
 * the DisplayItem calls from the unit's source label, source and target.
 */
package t3.eldanex.gui.intellishell.model;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;

public class UnitRow implements DisplayItem {

    // Field names are looked up by name in IntelliShellScriptJob.registerConverters
    private int MP; // index
    private ScriptJobUnit Jz; // unit
    private CTabItem MQ; // tab item

    public UnitRow(int index, ScriptJobUnit unit) {
        this.MP = index;
        this.Jz = unit;
    }

    @Override
    public String getDescription() {
        return Jz.getSourceLabel().describe();
    }

    @Override
    public StyledString getStyledLabel() {
        // Styled text comes from the source itself, while the plain description and the tooltip
        // both come from the unit's SourceLabel.
        return Jz.getSource().getStyledLabel();
    }


    @Override
    public String getTargetLabel() {

        // Empty without a target; an invalid target shows its stored invalid path instead of its
        // description.
        if(Jz.getTarget() == null) {
            return "";
        }

        if(!Jz.getTarget().isPathValid()) {
            return Jz.getTarget().getInvalidPath();
        }

        return Jz.getTarget().describe();
    }

    @Override
    public String getTooltip() {
        return Jz.getSourceLabel().describe();
    }

    public int getIndex() {
        return MP;
    }

    public CTabItem getTabItem() {
        return MQ;
    }

    public void setIndex(int index) {
        this.MP = index;
    }

    public void setTabItem(CTabItem i) {
        this.MQ = i;
    }

    public ScriptJobUnit getUnit() {
        return Jz;
    }
}
