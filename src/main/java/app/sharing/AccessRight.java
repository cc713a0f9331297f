/*
 * Access levels of a folder share; Gson maps each to and from its constant name, and each carries
 * a label for display.
 */
package app.sharing;

import com.google.gson.annotations.SerializedName;

public enum AccessRight {

    @SerializedName("ADMIN")
    ADMIN("Manage"),

    @SerializedName("READWRITE")
    READWRITE("Edit"),

    @SerializedName("READONLY")
    READONLY("View");

    private final String displayName;

    AccessRight(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }
}
