/*
 * Marks the tab as activated in the analysis service whenever the tab itself gains focus.
 */
package t3.e.analysistab;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class TabFocusListener extends FocusAdapter
{
   final AnalysisTab tab;

   TabFocusListener(AnalysisTab tab) {
      this.tab = tab;
   }

   @Override
   public void focusGained(FocusEvent e) {
      tab.onActivated();
   }
}
