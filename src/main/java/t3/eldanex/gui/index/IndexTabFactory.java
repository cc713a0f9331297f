package t3.eldanex.gui.index;

import java.util.Map;

import t3.utils.state.RestorableTab;
import t3.utils.state.RestoreContext;
import t3.utils.state.TabState;

/**
 * Utility factory to represent unserialized indextab state as maps.
 * This can then be translated back into a proper configured indextab.
 */
public class IndexTabFactory extends TabState {

   /** Create a new empty state map. */
   public IndexTabFactory(){
      super();
   }

   /** Create a state map from stored values. */
   public IndexTabFactory(Map<String, Object> map) {
      super(map);
   }

   @Override
   public int getVersion() {
      // State format version written with every captured state.
      return 1;
   }

   @Override
   public String getType() {
      return IndexTab.TAB_KEY;
   }
   
   /**
    * Goes through the restore constructor. The map must hold isAddNew and folderIndex, and the
    * context must supply parent, appWindow and tabItem.
    */
   public IndexTab createTab(RestoreContext context){
      return new IndexTab(this, context);
   }

   @Override
   public RestorableTab restore(RestoreContext context) {
      return createTab(context);
   }
}
