/*
 * Focus listener on the folder and the create button: gaining focus sets the focus area to the
 * sub-tabs and resets the window's actions.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class IndexTabFocusAdapter extends FocusAdapter{
   final IndexTab indexTab;
   
   IndexTabFocusAdapter(IndexTab indexTab){
      this.indexTab = indexTab;
   }
   
   @Override
   public void focusGained(FocusEvent e) {
      indexTab.activateStages();
   }   
}
