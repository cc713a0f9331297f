/*
 * Flat record of one notification as Gson parses it in the hub's poll. The notification classes
 * read its package-private fields, and which fields are filled depends on objectType.
 */
package t3.sharing.notifications;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.bson.types.ObjectId;

public class NotificationData {

    @Expose
    @SerializedName("id")
    ObjectId objectId;
    @Expose
    @SerializedName("type")
    NotificationType notificationType;
    /**
     * A null here or in notificationType makes the hub deliver the data as an UnknownNotification.
     */
    @Expose
    @SerializedName("objectType")
    ObjectType objectType;
    @Expose
    @SerializedName("folderId")
    String folderId;
    @Expose
    @SerializedName("folderName")
    String folderName;
    /**
     * The invited, inviter and invitationId fields are read by the invitation notification
     * classes.
     */
    @Expose
    @SerializedName("invited")
    String invited;
    @Expose
    @SerializedName("inviter")
    String inviter;
    @Expose
    @SerializedName("invitationId")
    String invitationId;
    @Expose
    @SerializedName("resourceId")
    String resourceId;
    @Expose
    @SerializedName("resourceName")
    String resourceName;
    @Expose
    @SerializedName("resourceType")
    String resourceType;
    @Expose
    @SerializedName("sender")
    String sender;
    @Expose
    @SerializedName("user")
    String user;

    /**
     * Sets only the type; every other field stays null.
     */
    public NotificationData(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    /**
     * Printed in the hub's warning when a handler fails; objectId is left out.
     */
    @Override
    public String toString() {
        return "TeamSharingNotification{" +
                "type=" + notificationType +
                ", objectType=" + objectType +
                ", folderId='" + folderId + '\'' +
                ", folderName='" + folderName + '\'' +
                ", invited='" + invited + '\'' +
                ", inviter='" + inviter + '\'' +
                ", invitationId='" + invitationId + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", resourceName='" + resourceName + '\'' +
                ", resourceType='" + resourceType + '\'' +
                ", sender='" + sender + '\'' +
                ", user='" + user + '\'' +
                '}';
    }
}
