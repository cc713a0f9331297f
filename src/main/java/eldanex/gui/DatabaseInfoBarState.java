/*
 * Holds a DatabaseInfoBar's saved values as a string-keyed PersistedState, reporting version 1 and
 * type "DatabaseInfoBar". instantiate rebuilds a bar from this state, taking the parent, style and
 * target kind from the supplied property map.
 */
package eldanex.gui;

import java.util.Map;

import t3.utils.persistence.PersistedState;
import t3.utils.PropertyMap;
import t3.utils.state.ShellEventListener;

public class DatabaseInfoBarState extends PersistedState
{

    public DatabaseInfoBarState()
    {
    }

    /**
     * Wraps an already loaded map of saved values, such as those written by
     * DatabaseInfoBar.writeState.
     */
    public DatabaseInfoBarState(final Map map)
    {
        super(map);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVersion()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        return "DatabaseInfoBar";
    }

    public DatabaseInfoBar createInfoBar(PropertyMap source)
    {
        return new DatabaseInfoBar(this, source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ShellEventListener instantiate(PropertyMap source)
    {
        return createInfoBar(source);
    }
}
