package t3.eldanex.mongodb.app;

import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.UiTask;

class RenameItemUiTask extends UiTask {
	final AppController owner;
	final SchemaSource item;
	final String newName;
	final Connection connection;
	final DatabaseNode database;

	RenameItemUiTask(final AppController owner, final SchemaSource item, final String newName, final Connection connection, final DatabaseNode database) {
		this.owner = owner;
		this.item = item;
		this.newName = newName;
		this.connection = connection;
		this.database = database;
	}

	@Override
	public void run() {
		if (!hasError()) {
			// The tabs are told first, as they find themselves by the item's old name; then the
			// definition name and the item are renamed. Unlike a collection rename, nothing is
			// reloaded afterwards.
			this.owner.appWindow.updateRenamedItem(this.connection, this.database, this.item, this.newName);
			this.item.getDefinition().name = this.newName;
			this.item.rename(this.newName);
			this.owner.appWindow.refreshRenamedItem(this.item, this.newName);
		} else {
			this.owner.appWindow.onCollectionError(getError());
		}
	}
}
