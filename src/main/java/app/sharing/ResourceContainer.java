/*
 * Holds one shared resource of a folder: identity, type, metadata, content, creator, lock state
 * and version, with JSON conversion for the sharing service. Content, container and metadata are
 * linked both ways: setContent points the content back here and the metadata at the content, after
 * which name, type and the metadata getters answer from the content. LockManager reads lockedAt to
 * judge locks, and ResourceCache keys instances by the hex form of the id.
 */
package app.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Optional;

import org.bson.types.ObjectId;

import t3.common.lic2.CryptoUtils;
import t3.utils.json.JsonHelper;

public class ResourceContainer {

    /**
     * Fixed at construction; null for containers built for upload in
     * ResourceSynchronizer.addResources.
     */
    private final String folderId;
    private ObjectId id;
    private String name;
    private ResourceType type;
    private ResourceMetadata metadata;
    private ResourceContent content;
    private String creator;
    private String lockedBy;
    /**
     * Server lock time; LockManager treats a lock as held for five minutes after it, and
     * LockManager.releaseLock clears it together with lockedBy.
     */
    private Instant lockedAt;
    /**
     * Stays 0 when the JSON carries no version.
     */
    private long version;

    public ResourceContainer(final String folderId) {
        this.folderId = folderId;
    }

    public String getFolderId() {
        return folderId;
    }

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    /**
     * The stored name shows only when no content is attached; toString prints the stored fields,
     * not the content's.
     */
    public String getName() {
        if (content != null)
            return content.getName();
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ResourceType getType() {
        if (content != null)
            return content.getType();
        return type;
    }

    public void setType(ResourceType type) {
        this.type = type;
    }

    public ResourceMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ResourceMetadata metadata) {
        this.metadata = metadata;
        Optional.ofNullable(metadata).ifPresent(m -> m.setContent(this.content));
    }

    public ResourceContent getContent() {
        return content;
    }

    /**
     * A null content also unlinks the metadata, so the metadata getters fall back to their own
     * fields.
     */
    public void setContent(ResourceContent content) {
        this.content = content;
        Optional.ofNullable(content).ifPresent(c -> c.setContainer(this));
        Optional.ofNullable(metadata).ifPresent(m -> m.setContent(content));
    }

    public String getCreator()
    {
        return creator;
    }

    public void setCreator(final String creator) { this.creator = creator; }

    public String getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    public Instant getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(Instant lockedAt) {
        this.lockedAt = lockedAt;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Sends name, type, metadata as nested JSON text, version, and content encoded with
     * CryptoUtils.base64 when present; id, creator, lock fields and folder id are left out.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", getName());
        jsonObject.addProperty("type", getType().getJsonType());
        jsonObject.addProperty("metadata", getMetadata().toJson());
        jsonObject.addProperty("version", getVersion());

        if (Optional.ofNullable(getContent()).isPresent())
            jsonObject.addProperty("content", CryptoUtils.base64(getContent().getContent().getBytes(StandardCharsets.UTF_8)));

        return jsonObject;
    }

    /**
     * The folder id comes from the caller, not from the JSON; missing keys leave fields null and
     * version 0.
     */
    public static ResourceContainer fromJson(final String folderId, final JsonObject jsonObject)
    {
        ResourceContainer resource = new ResourceContainer(folderId);
        resource.setId(Optional.ofNullable(JsonHelper.getElement(jsonObject, "id")).map(JsonElement::getAsString).map(ObjectId::new).orElse(null));
        resource.setName(Optional.ofNullable(JsonHelper.getElement(jsonObject, "name")).map(JsonElement::getAsString).orElse(null));
        resource.setType(Optional.ofNullable(JsonHelper.getElement(jsonObject, "type"))
            .map(JsonElement::getAsString)
            .map(ResourceType::fromJsonString).orElse(null));
        resource.setMetadata(Optional.ofNullable(JsonHelper.getElement(jsonObject, "metadata"))
            .map(JsonElement::getAsString)
            .map(ResourceMetadata::fromJson).orElse(null));
        // Built after type and metadata so the factory sees both. A factory that returns null
        // (UNKNOWN) leaves the container without content; setContent links the container back.
        resource.setContent(Optional.ofNullable(JsonHelper.getElement(jsonObject, "content"))
            .map(JsonElement::getAsString)
            .map(CryptoUtils::fromBase64)
            .map(bytes -> new String(bytes, StandardCharsets.UTF_8))
            .map(content -> resource.getType().getConstructor().createResource(content, resource.getMetadata()))
            .orElse(null));
        resource.setCreator(Optional.ofNullable(JsonHelper.getElement(jsonObject, "creator")).map(JsonElement::getAsString).orElse(null));
        resource.setLockedBy(Optional.ofNullable(JsonHelper.getElement(jsonObject, "lockedBy")).map(JsonElement::getAsString).orElse(null));
        // lockedAt is read as whole seconds since the epoch, so a value of 90 means 90 seconds
        // after the epoch, not milliseconds.
        resource.setLockedAt(Optional.ofNullable(JsonHelper.getElement(jsonObject, "lockedAt")).map(JsonElement::getAsLong).map(Instant::ofEpochSecond).orElse(null));
        resource.setVersion(Optional.ofNullable(JsonHelper.getElement(jsonObject, "version")).map(JsonElement::getAsLong).orElse(0L));

        return resource;
    }

    @Override
    public String toString() {
        return "ShareableResourceContainer{" +
                "folderId='" + folderId + '\'' +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", creator='" + creator + '\'' +
                ", lockedBy='" + lockedBy + '\'' +
                ", lockedAt=" + lockedAt +
                ", version=" + version +
                '}';
    }

}
