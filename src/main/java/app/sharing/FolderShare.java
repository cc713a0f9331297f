/*
 * Gson model of an open invitation to a shared folder, as read by SharingApi's invitation calls:
 * the invitation's own id, the folder's id and name, the creator and the right offered.
 */
package app.sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import org.bson.types.ObjectId;

public class FolderShare {

    @Expose
    @SerializedName("id")
    private ObjectId objectId;
    @Expose
    @SerializedName("folderId")
    private ObjectId folderId;
    @Expose
    @SerializedName("folderName")
    private String folderName;
    @Expose
    @SerializedName("creator")
    private String creator;
    @Expose
    @SerializedName("right")
    private AccessRight right;

    public ObjectId getObjectId() {
        return objectId;
    }

    public void setObjectId(ObjectId objectId) {
        this.objectId = objectId;
    }

    public ObjectId getFolderId() {
        return folderId;
    }

    public void setFolderId(ObjectId folderId) {
        this.folderId = folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public AccessRight getRight() {
        return right;
    }

    public void setRight(AccessRight right) {
        this.right = right;
    }

    /**
     * Equality rests on objectId alone. Two shares with the same id are equal even when their
     * other fields differ, and two with null ids are equal too. A subclass instance never equals a
     * FolderShare, because getClass must match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FolderShare that = (FolderShare) o;
        return Objects.equals(objectId, that.objectId);
    }

    /**
     * Hashes the same single field that equals compares, so HashSet and HashMap lookups stay
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(objectId);
    }
}
