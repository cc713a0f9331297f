package app.sharing;

import java.util.Arrays;

import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.connman.ConnectionResourceFactory;

/**
 * Pairs each JSON name with the factory that rebuilds content from its decoded string. The
 * UNKNOWN factory returns null (the container then has no content).
 */
public enum ResourceType {
    MONGODB_CONNECTION("mongodb_connection", ConnectionResourceFactory::createResource),
    SQL_CONNECTION("sql_connection", ConnectionResourceFactory::createResource),
    BOOKMARK("bookmark", QueryBookmark::createResource),
    TASK("task", TaskResource::fromContent),
    UNKNOWN("unknown", (content, options) -> null);

    private final String jsonType;
    private final ResourceFactory constructor;

    ResourceType(String jsonType, ResourceFactory constructor) {
        this.jsonType = jsonType;
        this.constructor = constructor;
    }

    public String getJsonType() {
        return jsonType;
    }

    public ResourceFactory getConstructor() {
        return constructor;
    }

    /**
     * Exact, case-sensitive match. An unknown or null string gives UNKNOWN, never null.
     */
    public static ResourceType fromJsonString(String type) {
        return Arrays.stream(values())
                .filter(r -> r.getJsonType().equals(type)).findFirst()
                .orElse(UNKNOWN);
    }

}
