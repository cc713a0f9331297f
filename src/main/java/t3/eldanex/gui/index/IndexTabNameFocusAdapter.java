/*
 * Focus listener on the name field. It runs activateStages to reset the window's actions, then
 * puts the focus area back to TOP_LEVEL_TAB so focusNext and focusPrevious return false.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import t3.utils.gui.FocusArea;

class IndexTabNameFocusAdapter extends FocusAdapter{
   final IndexTab indexTab;
   
   IndexTabNameFocusAdapter(IndexTab indexTab){
      this.indexTab = indexTab;
   }
   
   @Override
   public void focusGained(FocusEvent e) {
      indexTab.activateStages();
      indexTab.focusArea = FocusArea.TOP_LEVEL_TAB;
   }   
}
