/*
 * Saved-state entry for the index fields sub-tab, built empty or from a state config map. It
 * reports its type, sort order and schema version, and recreates an IndexFieldsTab from a
 * StateContext.
 */
package t3.eldanex.gui.index;

import java.util.Map;

import t3.utils.state.ShellEventListener;
import t3.utils.state.StateContext;
import t3.utils.state.TabState;

public class IndexFieldsSubTabFactory extends TabState {

    public IndexFieldsSubTabFactory(){
        super();
    }

    public IndexFieldsSubTabFactory( Map stateConfig ){
        super( stateConfig );
    }

    @Override
    public int getSortOrder(){
        // Higher than the 1 that GeoOptionsSubTabFactory returns.
        return 2;
    }

    @Override
    public String getType(){
        return "IndexFieldsSubTab";
    }

    /** IndexFieldsTab writes its table rows as maps, the form it reads back for version 2. */
    @Override
    public int getSchemaVersion(){
        return 2;
    }

    public IndexFieldsTab createTab( StateContext context ) {
        return new IndexFieldsTab( this, context );
    }

    /**
     * Generic hook of TabState that simply delegates to createTab.
     */
    @Override
    public ShellEventListener createSubTab( StateContext context ){
        return this.createTab( context );
    }
}
