/*
 * Handles the documentation toolbar item: when the shown analysis processed zero documents it
 * shows an error instead, otherwise it asks the results panel to generate the documentation.
 */
package t3.e.analysistab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;

class GenerateDocsListener extends SelectionAdapter
{
   final AnalysisTab tab;

   GenerateDocsListener(AnalysisTab tab) {
      this.tab = tab;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      if (tab.resultsPanel.analysis.getDocumentCount() == 0)
         MessageDialogs.showError(tab.getShell(), "Cannot Generate Documentation", "0 documents processed by schema analyzer. Cannot generate documentation.");
      else
         tab.resultsPanel.generateDocs();
   }
}
