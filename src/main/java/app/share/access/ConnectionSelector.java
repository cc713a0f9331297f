/*
 * Shows a check table of local resources of one type and reports the checked ones. The list of
 * resources is read once, in the constructor, through localContents, and row i of the table stands
 * for item i of that list. localContents is also used on its own to list local tasks for the
 * resource tree.
 */
package app.share.access;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import app.sharing.ResourceContent;
import app.sharing.ResourceType;
import app.sharing.TaskResource;
import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;
import t3.task.Task;
import t3.task.TaskManager;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.SqlConnectionStore;

/** A check list of the local resources of one type, to pick the ones to copy into a shared folder. */
public class ConnectionSelector extends Composite {

	/**
	 * Rows are created in the order of items, and only in the constructor.
	 */
	private final Table table;
	/**
	 * Kept fixed after construction; resources added later do not appear until a new selector is
	 * built.
	 */
	private final List<ResourceContent> items;

	public ConnectionSelector(ConnectionTreeActions window, Composite parent, ResourceType type) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout());
		table = new Table(this, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Table rows below are created in this list's order, which getSelectedItems relies on to
		// map checked rows back to resources.
		items = localContents(type);
		for (ResourceContent content : items)
			new TableItem(table, SWT.NONE).setText(content.getName());
	}

	public List<ResourceContent> getSelectedItems() {
		List<ResourceContent> selected = new ArrayList<>();
		// Row index and list index are the same, so the checked rows select the matching contents.
		for (int i = 0; i < items.size(); i++)
			if (table.getItem(i).getChecked())
				selected.add(items.get(i));
		return selected;
	}

	/** The local resources of the type: saved connections, SQL connections, tasks (not folders), saved queries (not folders). */
	public static List<ResourceContent> localContents(ResourceType type) {
		List<ResourceContent> list = new ArrayList<>();
		switch (type) {
		// Connections come straight from the stores, so the list holds those objects themselves.
		case MONGODB_CONNECTION -> list.addAll(ConnectionManager.getInstance().getConnectionStore().getAll());
		case SQL_CONNECTION -> list.addAll(SqlConnectionStore.getInstance().getSqlConnectionStore().getAll());
		case TASK -> {
			// Each task that is not a folder is wrapped in a new TaskResource.
			for (Task task : (List<Task>) TaskManager.getInstance().getTasks())
				if (!task.isFolder())
					list.add(new TaskResource(task));
		}
		case BOOKMARK -> {
			// The four saved-query kinds are joined in this order: documents, shell items,
			// aggregations, SQL queries.
			for (List<? extends QueryBookmark> all : List.of(BookmarkTarget.DOCUMENTS.getAll(), BookmarkTarget.SHELL_ITEMS.getAll(),
					BookmarkTarget.AGGREGATIONS.getAll(), BookmarkTarget.SQL_QUERIES.getAll()))
				list.addAll(all);
		}
		// Any other type gives an empty list.
		default -> {
		}
		}
		return list;
	}
}
