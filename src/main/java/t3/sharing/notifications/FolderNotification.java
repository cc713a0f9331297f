/*
 * Base of the notifications that expose a folder id from their data.
 */
package t3.sharing.notifications;

public class FolderNotification extends Notification {

    public FolderNotification(NotificationData data) {
        super(data);
    }

    public String getFolderId() { return data.folderId; }
}
