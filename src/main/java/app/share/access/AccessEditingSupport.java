/*
 * Provides in-cell editing of the Access column of an AccessTreeView. The overridden choice hooks
 * delegate to small helpers that read, list and write the AccessRight of a SharedUserEntry row.
 * Whether a row is editable depends on the view's currentAccess, where null marks the wizard and
 * ADMIN unlocks every row. After a write the viewer is refreshed so the label provider redraws the
 * new right.
 */
package app.share.access;

import t3.common.session.SessionHolder;
import app.sharing.AccessRight;
import t3.utils.swt.ValueEditingSupport;

class AccessEditingSupport extends ValueEditingSupport {

	final AccessTreeView accessTreeView;

	public AccessEditingSupport(final AccessTreeView accessTreeView) {
		super(accessTreeView.getViewer());
		this.accessTreeView = accessTreeView;
	}

	protected String displayName(AccessRight value) {
		return value.getDisplayName();
	}

	/**
	 * Yields null for any element that is not a SharedUserEntry.
	 */
	protected AccessRight rightOf(Object element) {
		AccessRight type = null;
		if (element instanceof SharedUserEntry) {
			SharedUserEntry treeObject = (SharedUserEntry) element;
			type = treeObject.getRight();
		}
		return type;
	}

	protected void setRight(Object element, AccessRight value) {
		if (element instanceof SharedUserEntry) {
			SharedUserEntry treeObject = (SharedUserEntry) element;
			treeObject.setRight(value);
			accessTreeView.getViewer().refresh();
		}
	}

	/**
	 * Offers every AccessRight value, whatever the row.
	 */
	protected AccessRight[] rightsFor(Object element) {
		return AccessRight.values();
	}

	@Override
	protected boolean canEdit(Object element) {
		if (element instanceof SharedUserEntry) {
			// With no currentAccess, every row is editable except one whose id equals the session
			// account's user id; a non-null right other than ADMIN falls through to false.
			if (accessTreeView.currentAccess == null) {
				// we're in the Wizard
				SharedUserEntry entry = (SharedUserEntry) element;
				String currentUserId = SessionHolder.getInstance().getAccount().getUserId();
				return !entry.getId().equals(currentUserId);
			} else if (accessTreeView.currentAccess == AccessRight.ADMIN) {
				// current user has ADMIN access
				return true;
			}
		}
		return false;
	}

	@Override
	protected Object[] getChoices(Object element) {
		return rightsFor(element);
	}

	@Override
	protected void applyChoice(Object element, Object value) {
		setRight(element, (AccessRight) value);
	}

	@Override
	protected Object getChoice(Object element) {
		return rightOf(element);
	}

	@Override
	protected String getChoiceLabel(Object element) {
		return displayName((AccessRight) element);
	}

}
