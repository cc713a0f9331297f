/*
 * Represents a shared folder read by Gson, with its resource id list guarded by a lock on the list
 * itself. getResourceIds hands out copies and modifyResourceIds runs edits on the live list under
 * that lock, which is how the notification handler, FolderSnapshot and ResourceSynchronizer change
 * it. Folders compare by id.
 */
package app.sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.bson.types.ObjectId;

public class SharedFolder {

    @Expose(serialize = false)
    @SerializedName(value="id")
    private ObjectId id;

    @Expose
    @SerializedName(value="name")
    private String name;

    @Expose(serialize = false)
    @SerializedName(value="permission")
    private AccessRight permission;

    @Expose(serialize = false)
    @SerializedName(value="creator")
    private String creator;

    private final List<String> resourceIds = new ArrayList<>();

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AccessRight getPermission() {
        return permission;
    }

    public void setPermission(AccessRight permission) {
        this.permission = permission;
    }

    public String getCreator()
    {
        return creator;
    }

    public void setCreator(final String creator) { this.creator = creator; }

    public List<String> getResourceIds()
    {
        synchronized (resourceIds) {
            return new ArrayList<>(resourceIds);
        }
    }

    /**
     * The consumer must finish its edits within the call; a reference it keeps afterwards is used
     * outside the lock.
     */
    public void modifyResourceIds(Consumer<List<String>> consumer)
    {
        synchronized (resourceIds) {
            consumer.accept(resourceIds);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final SharedFolder other = (SharedFolder)o;

        return Objects.equals(this.id, other.id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.id);
    }

}
