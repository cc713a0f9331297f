/*
 * Saved state for a CollectionTab: it reports schema version 2 and type "CollectionTab", and both
 * createTab and createWidget rebuild the tab through the restoring CollectionTab constructor with
 * the given context.
 */
package eldanex.gui;

import java.util.Map;

import t3.utils.state.StatefulWidget;
import t3.utils.state.WidgetContext;
import t3.utils.state.WidgetState;

public class CollectionTabState extends WidgetState {

    public CollectionTabState() {
        super();
    }

    public CollectionTabState(final Map props) {
        super(props);
    }

    @Override
    public int getSchemaVersion() {
        return 2;
    }

    @Override
    public String getType() {
        return "CollectionTab";
    }

    public CollectionTab createTab(WidgetContext context) {
        return new CollectionTab(this, context);
    }

    @Override
    public StatefulWidget createWidget(WidgetContext context) {
        return createTab(context);
    }
}
