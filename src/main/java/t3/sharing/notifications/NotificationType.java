package t3.sharing.notifications;

import com.google.gson.annotations.SerializedName;

/**
 * The event a notification reports, as Gson maps it from JSON; of these constants, the hub's wrap
 * tests only ACCEPTED, to pick classes for invitations and quick shares.
 */
public enum NotificationType {

    @SerializedName("CONNECTED")
    CONNECTED,
    @SerializedName("HEARTBEAT")
    HEARTBEAT,
    @SerializedName("NEW")
    NEW,
    @SerializedName("CHANGED")
    CHANGED,
    @SerializedName("DELETED")
    DELETED,
    @SerializedName("ACCEPTED")
    ACCEPTED,
    @SerializedName("EXPIRED")
    EXPIRED,
    @SerializedName("INVITATION")
    INVITATION
}
