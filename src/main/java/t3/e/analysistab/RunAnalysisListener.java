/*
 * Handles the run toolbar item: after the first run it asks for confirmation, checks the input
 * panel, picks the target names, logs usage, switches the tab to its progress page and passes the
 * sampling options to the analysis service.
 */
package t3.e.analysistab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.schema.MainWindow;
import t3.utils.usage.UsageLogger;
import t3.utils.TextUtils;
import t3.utils.gui.dialogs.MessageDialogs;

class RunAnalysisListener extends SelectionAdapter
{
   /**
    * One instance is created per toolbar, so this flag covers every run made in the tab.
    */
   private boolean hasRun = false;
   final AnalysisTab tab;

   RunAnalysisListener(AnalysisTab tab) {
      this.tab = tab;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {

      if(hasRun){
         if(!MessageDialogs.confirm(tab.getShell(), "Are you sure?", "Do you really want to re-run the analysis?"))
            return;
      }

      if(!tab.inputPanel.isValid())
         return;

      // While the input page shows, the names come from the input panel; once results show, from
      // the results panel fields.
      boolean fromResults = !tab.isInputShowing();
      String database = fromResults ? tab.resultsPanel.getDatabaseField().getText() : tab.inputPanel.getDatabaseName();
      String collection = fromResults ? tab.resultsPanel.getCollectionField().getText() : tab.inputPanel.getCollectionName();

      UsageLogger.INSTANCE.logRanAnalysisInSchemaExplorer(tab.inputPanel.getSampleMode().toString(), tab.inputPanel.isRandomSample(), tab.inputPanel.isLimited(), !TextUtils.isBlank(database), !TextUtils.isBlank(collection));

      // The progress page and disabled toolbar come first so no second click can start another run
      // while this one starts.
      tab.showProgress();
      tab.analysisService.runAnalysis(tab, tab.getShell(), (MainWindow)tab.getTargetOptional().orElse(null), database, collection, tab.inputPanel.getSampleMode(), tab.inputPanel.isRandomSample(), tab.inputPanel.isLimited());
      // Set as soon as the run is handed off, whether or not it later succeeds.
      hasRun = true;
   }
}
