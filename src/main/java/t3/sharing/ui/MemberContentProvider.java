/*
 * Supplies table rows by turning a List input into an array; any other input, null included, gives
 * no rows.
 */
package t3.sharing.ui;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/** The rows of the members table: the dialog's list of Invitees. */
class MemberContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object input) {
		return input instanceof List<?> list ? list.toArray() : new Object[0];
	}
}
