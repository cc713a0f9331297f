/*
 * Built by the hub for SERVICE objects; adds no fields of its own.
 */
package t3.sharing.notifications;

public class GenericNotification extends Notification {

    public GenericNotification(NotificationData data) {
        super(data);
    }

}
