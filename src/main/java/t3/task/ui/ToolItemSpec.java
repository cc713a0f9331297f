/*
 * Describes one extra item for TaskToolBar: either a separator, made by the no-argument
 * constructor with every other field null, or a push item with text, image and an action that
 * receives the selection event.
 */
package t3.task.ui;

import java.util.function.Consumer;

import org.eclipse.swt.graphics.Image;

public class ToolItemSpec {

    // state
    final String text;
    final Image icon;
    final Consumer action;
    final boolean separator;

    public ToolItemSpec() {
        text = null;
        icon = null;
        action = null;
        separator = true;
    }

    public ToolItemSpec(String text, Image icon, Consumer action) {
        this.text = text;
        this.icon = icon;
        this.action = action;
        this.separator = false;
    }
}
