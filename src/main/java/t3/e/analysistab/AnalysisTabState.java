/*
 * Saved state for an analysis tab, reported as type AnalysisTab, version 1, under the schema
 * explorer feature; create and createTab rebuild the tab from these values and the given context
 * through AnalysisTab's restore constructor.
 */
package t3.e.analysistab;

import java.util.Map;

import t3.utils.Feature;
import t3.utils.state.StateContext;
import t3.utils.state.StateMap;

public class AnalysisTabState extends StateMap
{
   public AnalysisTabState() {
   }

   public AnalysisTabState(Map values) {
      super(values);
   }

   @Override
   public int getVersion(){
      return 1;
   }

   @Override
   public String getType(){
      return "AnalysisTab";
   }

   @Override
   public Feature getAppFeature(){
      return Feature.SCHEMA_EXPLORER;
   }

   public AnalysisTab createTab(StateContext context){
      return new AnalysisTab(this, context);
   }

   @Override
   public t3.utils.state.ShellEventListener create(StateContext context){
      return createTab(context);
   }
}
