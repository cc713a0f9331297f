/*
 * Holds a shared resource sent from a sender to a list of addressees, and converts it to and from
 * JSON. Name and type come from the attached ResourceContent when there is one, otherwise from the
 * stored fields, and the metadata is kept pointing at the same content. fromJson rebuilds content
 * through the factory of the parsed type, so type and metadata are read before content.
 */
package app.sharing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.bson.types.ObjectId;

import t3.common.lic2.CryptoUtils;
import t3.utils.json.JsonHelper;

public class Message {

    private ObjectId id;
    private String name;
    private ResourceType type;
    private ResourceMetadata metadata;
    private String sender;
    /**
     * Raw list; fromJson fills it with strings, and toJson casts each element to String when
     * writing.
     */
    private List addressees;
    private ResourceContent content;

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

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
        // Linking the current content lets the metadata answer from it; metadata set before any
        // content is linked later by setContent.
        Optional.ofNullable(metadata).ifPresent(m -> m.setContent(this.content));
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public List getAddressees() {
        return addressees;
    }

    public void setAddressees(List addressees) {
        this.addressees = addressees;
    }

    public ResourceContent getContent() {
        return content;
    }

    public void setContent(ResourceContent content) {
        this.content = content;
        // Unlike ResourceContainer.setContent, the content gets no back link to this message.
        Optional.ofNullable(metadata).ifPresent(m -> m.setContent(content));
    }

    /**
     * Writes name, type, addressees, metadata as nested JSON text, and content as its UTF-8 bytes
     * encoded with CryptoUtils.base64 when present; id and sender are not written.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", getName());
        jsonObject.addProperty("type", getType().getJsonType());

        JsonArray addresseesArray = new JsonArray();
        addressees.forEach((Consumer<String>) addresseesArray::add);
        jsonObject.add("addressees", addresseesArray);

        jsonObject.addProperty("metadata", getMetadata().toJson());

        if (Optional.ofNullable(getContent()).isPresent())
            jsonObject.addProperty("content", CryptoUtils.base64(getContent().getContent().getBytes(StandardCharsets.UTF_8)));

        return jsonObject;
    }

    public static Message fromJson(final JsonObject jsonObject) {
        Message message = new Message();
        // Missing keys leave fields null and addressees an empty list; a present id must be a
        // valid ObjectId hex string.
        message.setId(Optional.ofNullable(JsonHelper.getElement(jsonObject, "id")).map(JsonElement::getAsString).map(ObjectId::new).orElse(null));
        message.setName(Optional.ofNullable(JsonHelper.getElement(jsonObject, "name")).map(JsonElement::getAsString).orElse(null));
        message.setType(Optional.ofNullable(JsonHelper.getElement(jsonObject, "type"))
            .map(JsonElement::getAsString)
            .map(ResourceType::fromJsonString)
            .orElse(null));
        message.setMetadata(Optional.ofNullable(JsonHelper.getElement(jsonObject, "metadata"))
            .map(JsonElement::getAsString)
            .map(ResourceMetadata::fromJson)
            .orElse(null));

        message.setSender(Optional.ofNullable(JsonHelper.getElement(jsonObject, "sender")).map(JsonElement::getAsString).orElse(null));
        message.setAddressees(Optional.ofNullable(JsonHelper.getElement(jsonObject, "addressees"))
            .map(JsonElement::getAsJsonArray)
            .map(arr -> {
                List addressees = new ArrayList<>();
                arr.forEach(e -> addressees.add(e.getAsString()));
                return addressees;
            })
            .orElse(Collections.emptyList()));

        // The decoded text goes to the factory of the type parsed above together with the
        // metadata; setContent then links the metadata to the result.
        message.setContent(Optional.ofNullable(JsonHelper.getElement(jsonObject, "content"))
            .map(JsonElement::getAsString)
            .map(CryptoUtils::fromBase64)
            .map(bytes -> new String(bytes, StandardCharsets.UTF_8))
            .map(content -> message.getType().getConstructor().createResource(content, message.getMetadata()))
            .orElse(null));

        return message;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof Message))
        {
            return false;
        }

        Message other = (Message)o;

        // Equality and hash use only the id, so two messages without id are equal to each other.
        return Objects.equals(this.id, other.id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.id);
    }

}
