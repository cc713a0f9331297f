/*
 * Wraps data that lacks an object type or a type; handlers receive it in onUnknown.
 */
package t3.sharing.notifications;

public class UnknownNotification extends Notification {

    public UnknownNotification(NotificationData data) {
        super(data);
    }

}
