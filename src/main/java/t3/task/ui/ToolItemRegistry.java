package t3.task.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.ToolItem;

/**
 * Manages a set of {@link ToolItem}s that are created by a toolbar.
 */
public class ToolItemRegistry implements Iterable {

    // state
    private HashMap items;

    // dependencies
    final TaskToolBar owner;

    public ToolItemRegistry(TaskToolBar owner) {
        this.owner = owner;
        items = new HashMap();
    }

    /**
     * Adds the specified {@link ToolItem} under the specified
     * name.
     */
    public void addItem(String name, ToolItem item) {
        // A second item with the same name replaces the first.
        items.put(name, item);
    }

    @Override
    public Iterator iterator() {
        // Iteration follows HashMap order, not the order items were added.
        return items.values().iterator();
    }

    @Override
    public void forEach(Consumer cnsmr) {
        items.values().forEach(cnsmr);
    }

    @Override
    public Spliterator spliterator() {
        return items.values().spliterator();
    }

    /**
     * Retrieves the {@link ToolItem} created with the specified
     * name. Will return {@code null} if the item is not present.
     */
    public ToolItem getItem(String name) {
        // Returns null for unknown names.
        return (ToolItem) items.get(name);
    }
}
