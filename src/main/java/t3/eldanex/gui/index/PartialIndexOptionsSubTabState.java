package t3.eldanex.gui.index;

import java.util.Map;

import t3.utils.state.SavedState;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateParameters;

/**
 * Saved state of the partial index subtab. It holds the checkbox flag and the filter text under
 * keys defined in PartialIndexOptionsSubTab.
 */
public class PartialIndexOptionsSubTabState extends SavedState {

    /**
     * Constructor.
     */
    public PartialIndexOptionsSubTabState()
    {

    }
    /**
     * Constructor.
     * @param state the saved state values.
     */
    public PartialIndexOptionsSubTabState(Map state)
    {
        super(state);
    }
    /**
     * Always returns 1.
     * @return 1.
     */
    @Override
    public int getVersion()
    {
        // Format version of this state, fixed at 1.
        return 1;
    }
    /**
     * Returns the type of this subordinate state.
     * @return the type of this subordinate state.
     */
    @Override
    public String getType()
    {
        // Same string as stateTypeName in PartialIndexOptionsSubTab.
        return "IndexPartialIndexOptionsSubTab";
    }

    public PartialIndexOptionsSubTab createTab(StateParameters parameters)
    {
        // The constructor restores the checkbox first and then the filter text.
        return new PartialIndexOptionsSubTab(this, parameters);
    }

    /**
     * Creates a <code>PartialIndexOptionsSubTab</code> instance from this state.
     * @param parameters parameters required to instantiate the subtab.
     * @return the <code>ShellEventListener</code> instance thus
     * created.
     */
    @Override
    public ShellEventListener restore(StateParameters parameters)
    {
        return createTab(parameters);
    }
}
