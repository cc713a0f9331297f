/*
 * Turns hub events into user notices by delegating to NotificationManager. List-style events make
 * the manager fetch from SharingApi again. Acceptance and expiry events post an INFO record
 * straight to the NotificationCenter through ItemUtils.asyncExec. Re-fetching posts nothing
 * already shown, because the manager's sets skip known items.
 */
package t3.sharing.ui;

import t3.sharing.notifications.GenericNotification;
import t3.sharing.notifications.InvitationNotification;
import t3.sharing.notifications.InvitationResponseNotification;
import t3.sharing.notifications.NotificationType;
import t3.sharing.notifications.ResourceNotification;
import t3.sharing.notifications.UserNotification;
import t3.utils.gui.dialogs.notifications.NotificationCenter;
import t3.utils.gui.dialogs.notifications.NotificationLevel;
import t3.utils.gui.dialogs.notifications.NotificationRecord;
import t3.utils.swt.ItemUtils;

class NotificationHandler implements t3.sharing.notifications.NotificationHandler
{
	final NotificationManager manager;

	NotificationHandler(NotificationManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void onGeneric(GenericNotification notification)
	{
		// The notification's own content is not read; both full lists are fetched again.
		this.manager.retrieveInvitationsAndNotify();
		this.manager.retrieveQuickSharesAndNotify();
	}
	
	@Override
	public void onInvitationResponse(InvitationResponseNotification notification)
	{
		// Only NEW responses lead to a lookup; any other type is ignored.
		if (notification.getType() == NotificationType.NEW)
		{
			this.manager.retrieveInvitationAndNotify(notification.getInvitationId());
		}
	}

	@Override
	public void onInvitation(InvitationNotification notification)
	{
		// The notification getters are read inside the deferred lambda, so the record text is
		// built when it runs, not when the event arrives.
		ItemUtils.asyncExec(() ->
            NotificationCenter.INSTANCE.post(
				new NotificationRecord(
					NotificationLevel.INFO,
					"Folder invitation accepted",
					notification.getInvited() +
						" accepted the folder invitation for the shared folder \"" +
						notification.getFolderName() + "\".")));
	}

	@Override
	public void onResource(ResourceNotification notification)
	{
		switch (notification.getType())
		{
			// A new resource is looked up by id and shown as a Quick Share request, or an error
			// dialog opens if the lookup returns null.
			case NEW:
				this.manager.retrieveQuickSharePreviewAndNotify(notification.getResourceId());
				break;
			case EXPIRED:
				ItemUtils.asyncExec(() ->
		            NotificationCenter.INSTANCE.post(
							new NotificationRecord(
								NotificationLevel.INFO,
								"Quick Share expired",
								"The Quick Share request from " +
									notification.getSender() + " for resource \"" +
									notification.getResourceName() + "\" expired.")));
				break;
			// Types other than NEW and EXPIRED produce nothing.
			default:
				break;
		}
	}

	@Override
	public void onUser(UserNotification notification)
	{
		ItemUtils.asyncExec(() ->
            NotificationCenter.INSTANCE.post(
				new NotificationRecord(
					NotificationLevel.INFO,
					"Quick Share accepted",
				    notification.getUser() +
					" accepted the Quick Share request for the resource \"" +
					notification.getResourceName() + "\".")));
	}

	//--------------------------------------------------------------------------
}

//------------------------------------------------------------------------------
