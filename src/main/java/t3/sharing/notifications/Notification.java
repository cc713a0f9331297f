package t3.sharing.notifications;

/**
 * Base class of the sharing notifications. The notification content is held in a
 * {@link NotificationData}; there is no equals.
 */
public class Notification {

    /**
     * Every accessor reads from here; a null data makes them throw NullPointerException.
     */
    protected NotificationData data;

    public Notification(NotificationData data) {
        this.data = data;
    }

    public NotificationType getType() {
        return data.notificationType;
    }

    public ObjectType getObjectType() {
        return data.objectType;
    }

}
