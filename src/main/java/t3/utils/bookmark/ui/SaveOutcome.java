package t3.utils.bookmark.ui;

import t3.eldanex.gui.store.QueryBookmark;

/**
 * The possible outcomes of a bookmark's edit process
 *
 */
public enum SaveOutcome {

	/**
	 * The bookmark was saved and it has been edited
	 */
	BOOKMARK_SAVED_AND_CHANGED,
	
	/**
	 * The bookmark was saved and it has not been edited
	 */
	BOOKMARK_SAVED_NO_CHANGES,
	
	/**
	 * The bookmark was not saved
	 */
	BOOKMARK_NOT_SAVED,
	
	/**
	 * The selected bookmark was locked by another user and not edited in this
	 * session
	 */
	BOOKMARK_LOCKED,
	
	/**
	 * No valid bookmark was selected
	 */
	BOOKMARK_SELECTION_FAILURE,
	
	/**
	 * The selected bookmark was deleted
	 */
	BOOKMARK_DELETED;
	
	/**
	 * Only the two saved outcomes count as saved; locked, deleted, not saved and selection failure
	 * do not.
	 */
	public boolean isSaved() {
		return this == BOOKMARK_SAVED_AND_CHANGED || this == BOOKMARK_SAVED_NO_CHANGES;
	}
	
	/**
	 * Checks if the given query bookmark object has been edited
	 * 
	 * @param qb1 a query bookmark object
	 * @param qb2 another query bookmark object representing the same bookmark
	 * @return edit type (the edit status of query bookmark object provided in the second param)
	 */
	public static SaveOutcome isEdited(QueryBookmark qb1, QueryBookmark qb2) {
		// qb1 is checked first, so two nulls give a selection failure. A null qb2 means the
		// bookmark was no longer found.
		if (qb1 == null)
			return SaveOutcome.BOOKMARK_SELECTION_FAILURE;
		else
			if (qb2 == null)
				return SaveOutcome.BOOKMARK_DELETED;
			else
				if (qb1.equals(qb2))
					return SaveOutcome.BOOKMARK_SAVED_NO_CHANGES;
				else
					return SaveOutcome.BOOKMARK_SAVED_AND_CHANGED;
	}
}
