/*
 * Base type for the content of a shared resource, which each type's factory builds from a decoded
 * string. Subclasses supply identity, name, type, folder flag, data and text; lock, creator, dates
 * and version default to null or 0, with setters that store nothing unless overridden.
 */
package app.sharing;

import java.time.Instant;

abstract public class ResourceContent {

    /**
     * Back link set by ResourceContainer.setContent; transient, so Java serialization and Gson's
     * default field handling skip it.
     */
    private transient ResourceContainer container;

    public ResourceContent()
    {

    }

    abstract public String getResourceId();

    abstract public String getParentId();

    abstract public String getName();

    abstract public ResourceType getType();

    abstract public boolean isFolder();

    public ResourceContainer getContainer() {
        return container;
    }

    public void setContainer(ResourceContainer container) {
        this.container = container;
    }

    abstract public Object getData();

    public long getVersion()
    {
        return 0;
    }

    public Instant getCreatedAt()
    {
        return null;
    }

    public void setCreatedAt(Instant instant) {

    }

    public Instant getModifiedAt()
    {
        return null;
    }

    public String getLockedBy() { return null; }

    public void setLockedBy(String name) {

    }

    public Instant getLockedAt() { return null; }

    public void setLockedAt(Instant instant) {
    }

    public String getCreator() { return null; }

    public void setCreator(String creator) {

    }

    abstract public String getContent();

    public String getSpecificType() { return null; }
}
