/*
 * What a notification concerns; the hub's wrap switch has a case for each constant and no default.
 */
package t3.sharing.notifications;

import com.google.gson.annotations.SerializedName;

public enum ObjectType {
    @SerializedName("FOLDER")
    FOLDER,
    @SerializedName("INVITATION")
    INVITATION,
    @SerializedName("RESOURCE")
    RESOURCE,
    @SerializedName("QUICKSHARE")
    QUICKSHARE,
    @SerializedName("SERVICE")
    SERVICE
}
