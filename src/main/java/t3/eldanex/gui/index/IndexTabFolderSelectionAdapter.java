/*
 * Handles sub-tab selection in the folder. It marks the sub-tab area as focused, reverts the
 * folder to the previously active sub-tab, and moves on only when that tab is not the JSON sub-tab
 * or its options validate. The chosen sub-tab then reloads its values, becomes activeTab and is
 * selected, and the page signals a change.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

import t3.utils.gui.FocusArea;

class IndexTabFolderSelectionAdapter extends SelectionAdapter{
   final IndexTab indexTab;
   
   IndexTabFolderSelectionAdapter(IndexTab indexTab){
      this.indexTab = indexTab;
   }
   
   @Override
   public void widgetSelected(SelectionEvent e) {
      indexTab.focusArea = FocusArea.STAGES;
      CTabItem currentItem = indexTab.tabFolder.getSelection();
      if(currentItem != null){
         Control c = currentItem.getControl();
         if(c instanceof IndexSubTab){
            IndexSubTab subTab = (IndexSubTab) c;
            // Stay on the previous tab until its options are valid
            indexTab.tabFolder.selectTab(indexTab.activeTab);
            if(indexTab.activeTab instanceof IndexJsonSubTab && 
               !((IndexJsonSubTab)indexTab.activeTab).validateOptions(true)){
               return;
            }
            subTab.loadValue();
            // Now switch over
            indexTab.activeTab = subTab;
            indexTab.tabFolder.selectTab(subTab);
            indexTab.notifyChanged();
         }
      }
   }
}
