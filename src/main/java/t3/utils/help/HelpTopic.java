/*
 * Lists the program's user actions, each turning zero or more SWT accelerators into Shortcut
 * objects when the enum is created. Menus and tooltips show only the first shortcut, through
 * formatFirstKeyCombination. matches tests a key event against every shortcut of the topic.
 */
package t3.utils.help;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;

import t3.utils.shortcuts.Shortcut;

/** A user action with its description and keyboard shortcuts. */
public enum HelpTopic {
	GENERAL_REMOVE_ITEM("Remove the selected item", SWT.DEL),
	GENERAL_EXPAND("Expand", SWT.ARROW_RIGHT),
	GENERAL_COLLAPSE("Collapse", SWT.ARROW_LEFT),
	FIND_REPLACE_OPEN_FIND("Find", SWT.MOD1 | 'F'),
	MAIN_MENU_FILE_OPEN_FILE("Open file", SWT.MOD1 | 'O'),
	MAIN_MENU_FILE_SAVE_FILE("Save file", SWT.MOD1 | 'S'),
	MAIN_MENU_FILE_SAVE_FILE_AS("Save file as", SWT.MOD1 | SWT.SHIFT | 'S'),
	MAIN_MENU_QUERY_LOAD_QUERY("Open a saved query", SWT.MOD1 | SWT.SHIFT | 'O'),
	MAIN_MENU_QUERY_SAVE_QUERY("Save the query", SWT.MOD1 | SWT.ALT | 'S'),
	MAIN_MENU_QUERY_SAVE_QUERY_AS("Save the query as", SWT.MOD1 | SWT.ALT | SWT.SHIFT | 'S'),
	/**
	 * Topics without accelerators get an empty shortcut list, so their first accelerator is 0 and
	 * their key text is empty.
	 */
	MAIN_MENU_TASK_LOAD_TASK("Load a task"),
	MAIN_MENU_TASK_SAVE_TASK("Save the task"),
	MAIN_MENU_TASK_SAVE_TASK_AS("Save the task as"),
	MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR("Show or hide the global toolbar", SWT.MOD1 | SWT.SHIFT | 'G'),
	SQL_NEW_SCRIPT("New SQL query", SWT.MOD1 | 'T'),
	/**
	 * Only F5 is shown in menus and tooltips, but both F5 and MOD1+Enter match this topic.
	 */
	SQL_RUN_SELECTED_OR_STATEMENT_AT_CURSOR("Run the selection or the statement at the cursor", SWT.F5, SWT.MOD1 | SWT.CR),
	SQL_EXPLAIN_SELECTED_OR_STATEMENT_AT_CURSOR("Explain the selection or the statement at the cursor", SWT.F6),
	BOOKMARK_NEW_QUERY("New query", SWT.MOD1 | 'N'),
	BOOKMARK_NEW_FOLDER("New folder", SWT.MOD1 | SWT.SHIFT | 'N'),
	BOOKMARK_OPEN_QUERY("Open the selected query", SWT.CR),
	BOOKMARK_EDIT_QUERY("Edit the selected query", SWT.MOD1 | 'E'),
	BOOKMARK_RENAME("Rename", SWT.F2),
	BOOKMARK_DUPLICATE("Duplicate", SWT.MOD1 | 'D'),
	/**
	 * Shares SWT.DEL with GENERAL_REMOVE_ITEM; which topic a key press runs depends on the topics
	 * a control's menu builder holds.
	 */
	BOOKMARK_DELETE("Delete", SWT.DEL);

	private final String description;
	private final List<Shortcut> shortcuts;

	/**
	 * The varargs array is empty when no accelerator is given; the list is made unmodifiable
	 * because every caller of getShortcuts shares this enum constant.
	 */
	HelpTopic(String description, int... accelerators) {
		this.description = description;
		List<Shortcut> list = new ArrayList<>();
		for (int accelerator : accelerators) {
			list.add(new Shortcut(accelerator));
		}
		this.shortcuts = Collections.unmodifiableList(list);
	}

	public String getDescription() {
		return description;
	}

	public List<Shortcut> getShortcuts() {
		return shortcuts;
	}

	/** The first shortcut's accelerator, 0 when there is none. */
	public int getFirstAccelerator() {
		return shortcuts.isEmpty() ? 0 : shortcuts.get(0).getAccelerator();
	}

	/** The first shortcut as text, e.g. "Ctrl+S"; empty when there is none. */
	public String formatFirstKeyCombination() {
		return shortcuts.isEmpty() ? "" : shortcuts.get(0).format();
	}

	public boolean matches(int keyCode, int stateMask) {
		return shortcuts.stream().anyMatch(s -> s.matches(keyCode, stateMask));
	}
}
