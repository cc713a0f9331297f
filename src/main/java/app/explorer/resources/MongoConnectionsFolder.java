/*
 * Category folder listing MongoDB connections, either the local connection store's entries or the
 * MongoDB resources of the owning shared folder. listResources gathers the containers, and
 * createChildNode turns each into a connection node. The display name counts the non-folder
 * entries the container node currently tracks.
 */
package app.explorer.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.sharing.ResourceCache;
import app.sharing.ResourceContainer;
import app.sharing.ResourceMetadata;
import app.sharing.ResourceType;
import t3.utils.connman.ConnectionManager;
import t3.utils.gui.icons.IconName;

public class MongoConnectionsFolder extends ContainerNode {

    public MongoConnectionsFolder(ExplorerNode owner) {
        super(owner);
    }

    @Override
    protected List<ResourceContainer> listResources() {
        List<ResourceContainer> nodes = new ArrayList<>();

        // Each local connection is wrapped in a container with a null id and empty metadata, so
        // createChildNode later keeps the container itself.
        if (isLocal()) {
           ConnectionManager.getInstance().getConnectionStore().getAll().forEach(connection -> {
               ResourceContainer myConnection = new ResourceContainer(null);
               myConnection.setMetadata(new ResourceMetadata());
               myConnection.setContent(connection);
               nodes.add(myConnection);
           });

        } else
            // We only want the connections belonging to this shared folder.
            ((SharedFolderNode)owner).getSharedFolder().getResourceIds().stream()
                .map(ResourceCache.INSTANCE::getResource)
                .filter(Objects::nonNull)
                .filter(c -> c.getType() == ResourceType.MONGODB_CONNECTION)
                .forEach(nodes::add);
        return nodes;
    }

    @Override
    protected ConnectionNode createChildNode(ResourceContainer resource, TreeNode parent) {
        if (resource.getId() == null)
            return new MongoConnectionNode(resource, parent);

        // Cached shared resources carry an id, and the node is built from its hex string.
        return new MongoConnectionNode(resource.getId().toHexString(), parent);
    }

    @Override
    public String getName() {
        // Folder entries are left out of the count, so two connections and one folder under "My"
        // give "My connections (2)".
        return (isLocal() ? "My" : "Shared") +  " connections (" + nodesByResource.keySet().stream().filter(r -> !r.getMetadata().isFolder()).count() + ")";
    }

    @Override
    public IconName getNodeType() {
        return IconName.FolderConnections;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MongoConnectionsFolder)) return false;
        MongoConnectionsFolder other = (MongoConnectionsFolder)obj;
        // Equal when both folders belong to equal owners.
        return owner.equals(other.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, getClass());
    }
}
