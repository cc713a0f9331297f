/*
 * Holds a resource's id, specific type, folder flag and parent id, and serializes them as a JSON
 * string nested in container and message JSON. Once content is linked through setContent, every
 * getter reads from the content and the stored fields serve only as fallback. fromJson fills the
 * fields, and LockManager and ResourceSynchronizer use parent and resource ids to find children
 * and match contents.
 */
package app.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;

import t3.utils.json.JsonHelper;

public class ResourceMetadata {

    /**
     * Set by the owning container or message; while null, the fields below are returned.
     */
    private ResourceContent content;

    private String resourceId;
    private String specificType;
    private boolean folder;
    private String parentId;

    public ResourceMetadata()
    {
    }

    public void setContent(ResourceContent content)
    {
        this.content = content;
    }

    public String getResourceId() {
        if (content != null)
            return content.getResourceId();
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getSpecificType() {
        if (content != null)
            return content.getSpecificType();
        return specificType;
    }

    public void setSpecificType(String specificType) {
        this.specificType = specificType;
    }

    /**
     * Example: with linked content whose isFolder is true, this returns true even when the stored
     * flag is false.
     */
    public boolean isFolder() {
        return Optional.ofNullable(content).map(ResourceContent::isFolder).orElse(folder);
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getParentId() {
        if (content != null)
            return content.getParentId();
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Returns text rather than a JsonObject, so callers store it as a string property; values come
     * from the getters, so linked content wins over stored fields.
     */
    public String toJson()
    {
        JsonObject object = new JsonObject();
        object.addProperty("resourceId", getResourceId());
        object.addProperty("specificType", getSpecificType());
        object.addProperty("isFolder", isFolder());
        object.addProperty("parentId", getParentId());

        return object.toString();
    }

    public static ResourceMetadata fromJson(String json)
    {
        JsonParser parser = new JsonParser();
        JsonObject object = parser.parse(json).getAsJsonObject();

        ResourceMetadata metadata = new ResourceMetadata();
        metadata.setResourceId(Optional.ofNullable(JsonHelper.getElement(object, "resourceId")).map(JsonElement::getAsString).orElse(null));
        metadata.setSpecificType(Optional.ofNullable(JsonHelper.getElement(object, "specificType")).map(JsonElement::getAsString).orElse(null));
        // A missing isFolder reads as false; other missing keys stay null.
        metadata.setFolder(Optional.ofNullable(JsonHelper.getElement(object, "isFolder")).map(JsonElement::getAsBoolean).orElse(false));
        metadata.setParentId(Optional.ofNullable(JsonHelper.getElement(object, "parentId")).map(JsonElement::getAsString).orElse(null));

        return metadata;
    }
}
