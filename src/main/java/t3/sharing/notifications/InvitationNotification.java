/*
 * Built by the hub for INVITATION objects of type ACCEPTED; adds the invited field.
 */
package t3.sharing.notifications;

public class InvitationNotification extends NamedFolderNotification {

    public InvitationNotification(NotificationData data) {
        super(data);
    }

    public String getInvited() {
        return data.invited;
    }
}
