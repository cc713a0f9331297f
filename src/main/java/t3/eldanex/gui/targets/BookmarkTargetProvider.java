package t3.eldanex.gui.targets;

import t3.eldanex.gui.store.BookmarkFolder;

/** A place new saved queries can be added to: the local queries or a shared folder. */
public interface BookmarkTargetProvider {

	/** The top folder of the place. */
	BookmarkFolder getFolder();
}
