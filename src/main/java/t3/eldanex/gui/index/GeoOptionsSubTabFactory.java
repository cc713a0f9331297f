/*
 * Saved-state entry for the geo options sub-tab. It is built empty or from a state config map, and
 * recreates the sub-tab from a StateContext.
 */
package t3.eldanex.gui.index;

import java.util.Map;

import t3.utils.state.ShellEventListener;
import t3.utils.state.StateContext;
import t3.utils.state.TabState;

public class GeoOptionsSubTabFactory extends TabState {

    public GeoOptionsSubTabFactory(){
        super();
    }

    public GeoOptionsSubTabFactory( Map stateConfig ){
        super( stateConfig );
    }

    @Override
    public int getSortOrder(){
        // Lower than the 2 that IndexFieldsSubTabFactory returns.
        return 1;
    }

    @Override
    public String getType(){
        return "IndexGeoOptionsSubTab";
    }

    /**
     * The context must hold the parent tab under parentIndexTab, which the GeoOptionsSubTab
     * constructor reads.
     */
    public GeoOptionsSubTab createTab( StateContext context ) {
        return new GeoOptionsSubTab( this, context );
    }

    @Override
    public ShellEventListener createSubTab( StateContext context ){
        return this.createTab( context );
    }
}
