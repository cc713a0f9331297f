/*
 * Handles the open toolbar item by calling the tab's openResults, which asks for a file and loads
 * it.
 */
package t3.e.analysistab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenResultsListener extends SelectionAdapter
{
   final AnalysisTab tab;

   OpenResultsListener(AnalysisTab tab) {
      this.tab = tab;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      tab.openResults();
   }
}
