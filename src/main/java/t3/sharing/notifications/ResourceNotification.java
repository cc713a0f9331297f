/*
 * Built by the hub for QUICKSHARE objects of any type but ACCEPTED; adds the resource's id, name
 * and type and the sender.
 */
package t3.sharing.notifications;

public class ResourceNotification extends Notification {

    public ResourceNotification(NotificationData data) {
        super(data);
    }

    public String getResourceId() { return data.resourceId; }

    public String getResourceName() { return data.resourceName; }

    public String getResourceType() { return data.resourceType; }

    public String getSender() { return data.sender; }
}
