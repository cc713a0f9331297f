/*
 * Marks the tab as activated in the analysis service whenever its toolbar gains focus.
 */
package t3.e.analysistab;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class ToolBarFocusListener extends FocusAdapter
{
   final AnalysisTab tab;

   ToolBarFocusListener(AnalysisTab tab) {
      this.tab = tab;
   }

   @Override
   public void focusGained(FocusEvent e) {
      tab.onActivated();
   }
}
