/*
 * Selection listener for the sphere version combo that pushes the sub-tab's state to the parent
 * index tab and then refreshes the sub-tab, the same two steps its text fields run on every edit.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class GeoOptionsChangeListener extends SelectionAdapter {
    final IndexTab indexTab;
    final GeoOptionsSubTab geoOptionsTab;
    GeoOptionsChangeListener( GeoOptionsSubTab geoOptionsTab, IndexTab parentIndexTab ) {
        super();
        this.geoOptionsTab = geoOptionsTab;
        this.indexTab = parentIndexTab;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        geoOptionsTab.applyParentState( indexTab );
        geoOptionsTab.refreshTab();
    }
}
