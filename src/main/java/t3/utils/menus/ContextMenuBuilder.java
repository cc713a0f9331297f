/*
 * Fluent builder of context actions: addItem(topic).onSelect(action) returns the builder for
 * chaining. fill turns the items into push menu items. ContextMenus uses getItems to route key
 * presses to the same actions.
 */
package t3.utils.menus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.help.HelpTopic;

/** Collects context menu actions, each a {@link HelpTopic} (text and shortcut) with what it does. */
public class ContextMenuBuilder {

	/** One action: its topic and what runs when it is chosen. */
	public final class Item {
		final HelpTopic topic;
		Runnable action;

		Item(HelpTopic topic) {
			this.topic = topic;
		}

		public ContextMenuBuilder onSelect(Runnable action) {
			this.action = action;
			return ContextMenuBuilder.this;
		}
	}

	private final List<Item> items = new ArrayList<>();

	public Item addItem(HelpTopic topic) {
		Item item = new Item(topic);
		items.add(item);
		return item;
	}

	/**
	 * A read-only view, so items added later still show up in it.
	 */
	List<Item> getItems() {
		return Collections.unmodifiableList(items);
	}

	/** Adds the actions to the menu, each showing its shortcut. */
	public void fill(Menu menu) {
		for (Item item : items) {
			MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
			String keys = item.topic.formatFirstKeyCombination();
			menuItem.setText(item.topic.getDescription() + (keys.isEmpty() ? "" : "\t" + keys));
			// The action is read when the item is chosen, so an onSelect call made after fill
			// still takes effect; an item without an action does nothing.
			menuItem.addListener(SWT.Selection, e -> run(item));
		}
	}

	static void run(Item item) {
		if (item.action != null) {
			item.action.run();
		}
	}
}
