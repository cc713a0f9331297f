/*
 * Built by the hub for QUICKSHARE objects of type ACCEPTED; adds the resource name and user.
 */
package t3.sharing.notifications;

public class UserNotification extends Notification {

    public UserNotification(NotificationData data) {
        super(data);
    }

    public String getResourceName() { return data.resourceName; }

    public String getUser() { return data.user; }
}
