package t3.eldanex.gui.index;

import java.util.Map;

import t3.utils.state.SavedState;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateParameters;

/**
 * Saved state of an IndexJsonSubTab. getType names the kind of state, and restore rebuilds the
 * subtab from it.
 */
public class JsonSubTabState extends SavedState
{
    /**
     * Constructor.
     */
    public JsonSubTabState()
    {

    }
    /**
     * Constructor.
     * @param state the saved state values.
     */
    public JsonSubTabState(Map state)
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
        // Type name that identifies this kind of saved state.
        return "IndexJsonSubTab";
    }

    public IndexJsonSubTab createTab(StateParameters parameters)
    {
        return new IndexJsonSubTab(this, parameters);
    }

    /**
     * Creates an <code>IndexJsonSubTab</code> instance from this state.
     * @param parameters parameters required to instantiate the subtab.
     * @return the <code>ShellEventListener</code> instance thus
     * created.
     */
    @Override
    public ShellEventListener restore(StateParameters parameters)
    {
        // Builds the subtab from this state together with the given parameters.
        return createTab(parameters);
    }
}
