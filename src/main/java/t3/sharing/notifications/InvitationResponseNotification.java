/*
 * Built by the hub for INVITATION objects of any type but ACCEPTED; adds the inviter and the
 * invitation id.
 */
package t3.sharing.notifications;

public class InvitationResponseNotification extends NamedFolderNotification {

    public InvitationResponseNotification(NotificationData data) {
        super(data);
    }

    public String getInviter() {
        return data.inviter;
    }

    public String getInvitationId() {
        return data.invitationId;
    }
}
