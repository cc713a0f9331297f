package t3.eldanex.gui.index;

import org.eclipse.swt.widgets.Composite;

// "Empty" composite with no content of its own
public class ContentComposite extends Composite {
    /**
     * Adds no children or layout of its own; callers fill it.
     */
    public ContentComposite( Composite parent, int style ){
        super( parent, style );
    }
}
