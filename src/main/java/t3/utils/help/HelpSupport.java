/*
 * Puts a HelpTopic's first shortcut onto SWT widgets. All the overloads end in the two attachHelp
 * methods. Menu items always go to the topic-only version, which ignores any tooltip and suffix
 * given. Tool items and plain controls get a composed tooltip, and any other kind of widget is
 * left unchanged.
 */
package t3.utils.help;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Shows a topic's shortcut on a widget: after a tab in a menu item's text, in brackets in a
 * tooltip.
 */
public final class HelpSupport {

	private HelpSupport() {
	}

	/** Adds the shortcut to a menu item's text, or the description to a tooltip. */
	public static void attachHelp(Widget widget, HelpTopic topic) {
		if (widget instanceof MenuItem) {
			MenuItem item = (MenuItem) widget;
			String key = topic.formatFirstKeyCombination();
			// The tab check makes repeated calls harmless: text that already holds a tab is left
			// alone, whether or not a shortcut follows it.
			if (!key.isEmpty() && !item.getText().contains("\t")) {
				item.setText(item.getText() + "\t" + key);
			}
		} else {
			attachHelp(widget, topic.getDescription(), topic, "");
		}
	}

	public static void attachHelp(Widget widget, String tooltip, HelpTopic topic) {
		attachHelp(widget, tooltip, topic, "");
	}

	/** The tooltip, the shortcut in brackets, then the suffix. */
	public static void attachHelp(Widget widget, String tooltip, HelpTopic topic, String suffix) {
		if (widget instanceof MenuItem) {
			attachHelp(widget, topic);
			return;
		}
		String key = topic.formatFirstKeyCombination();
		// For example, tooltip "Save file", shortcut "Ctrl+S" and suffix "" give "Save file
		// (Ctrl+S)"; a null suffix adds nothing.
		String text = tooltip + (key.isEmpty() ? "" : " (" + key + ")") + (suffix == null ? "" : suffix);
		if (widget instanceof ToolItem) {
			((ToolItem) widget).setToolTipText(text);
		} else if (widget instanceof Control) {
			((Control) widget).setToolTipText(text);
		}
	}

	public static void attach(Widget widget, HelpTopic topic) {
		attachHelp(widget, topic);
	}

	public static void register(Widget widget, String tooltip, HelpTopic topic, String suffix) {
		attachHelp(widget, tooltip, topic, suffix);
	}

	public static void setHelp(Widget widget, String tooltip, HelpTopic topic) {
		attachHelp(widget, tooltip, topic, "");
	}
}
