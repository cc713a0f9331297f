/*
 * Handles the save toolbar item by calling the tab's saveResults, which asks where to write the
 * result.
 */
package t3.e.analysistab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SaveResultsListener extends SelectionAdapter
{
   final AnalysisTab tab;

   SaveResultsListener(AnalysisTab tab) {
      this.tab = tab;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      tab.saveResults();
   }
}
