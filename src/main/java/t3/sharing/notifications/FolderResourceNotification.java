/*
 * Built by the hub for RESOURCE objects; adds the resource's id and name to the folder fields.
 */
package t3.sharing.notifications;

public class FolderResourceNotification extends NamedFolderNotification {

    public FolderResourceNotification(NotificationData data) {
        super(data);
    }

    public String getResourceId() { return data.resourceId; }

    public String getResourceName() { return data.resourceName; }
}
