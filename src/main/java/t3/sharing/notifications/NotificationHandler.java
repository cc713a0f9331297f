/*
 * Callbacks for the hub's notifications: each notification reaches exactly one method, chosen by
 * its class. Every method defaults to doing nothing, so a handler overrides only the kinds it
 * wants.
 */
package t3.sharing.notifications;

public interface NotificationHandler {

    default void onGeneric(GenericNotification notification) {
    }

	default void onUnknown(UnknownNotification notification) {
	}

    default void onFolderName(NamedFolderNotification notification) {
    }

    default void onFolderResource(FolderResourceNotification notification) {
    }

    default void onInvitationResponse(InvitationResponseNotification notification) {
    }

    default void onInvitation(InvitationNotification notification) { }

    default void onResource(ResourceNotification notification) {
    }

    default void onUser(UserNotification notification) {
    }

 }
