/*
 * Built for FOLDER objects; base of the resource and invitation notifications.
 */
package t3.sharing.notifications;

public class NamedFolderNotification extends FolderNotification {

    public NamedFolderNotification(NotificationData data) {
        super(data);
    }

    public String getFolderName() { return data.folderName; }
}
