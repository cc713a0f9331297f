/*
 * Category folder listing SQL connections, either the local SQL store's entries or the SQL
 * resources of the owning shared folder. listResources gathers the containers, and createChildNode
 * turns each into an SQL connection node. The display name counts the non-folder entries the
 * container node currently tracks.
 */
package app.explorer.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.sharing.ResourceCache;
import app.sharing.ResourceContainer;
import app.sharing.ResourceMetadata;
import app.sharing.ResourceType;
import t3.utils.connman.SqlConnectionStore;
import t3.utils.gui.icons.IconName;

public class SqlConnectionsFolder extends ContainerNode {

    public SqlConnectionsFolder(ExplorerNode owner) {
        super(owner);
    }

    @Override
    protected List<ResourceContainer> listResources() {
        List<ResourceContainer> nodes = new ArrayList<>();

        if (isLocal()) {
            // Each local connection is wrapped in a container with a null id and empty metadata,
            // so it is later kept as the node's own container.
            SqlConnectionStore.getInstance().getSqlConnectionStore().getAll().forEach(connection -> {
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
                .filter(c -> c.getType() == ResourceType.SQL_CONNECTION)
                .forEach(nodes::add);
        return nodes;
    }

    @Override
    protected ConnectionNode createChildNode(ResourceContainer resource, TreeNode parent) {
        if (resource.getId() == null)
            return new SqlConnectionNode(resource, parent);

        // Cached shared resources carry an id, and the node is built from its hex string.
        return new SqlConnectionNode(resource.getId().toHexString(), parent);
    }

    @Override
    public String getName() {
        // Folder entries are left out of the count, so three shared connections give "Shared SQL
        // connections (3)".
        return (isLocal() ? "My" : "Shared") + " SQL connections (" + nodesByResource.keySet().stream().filter(r -> !r.getMetadata().isFolder()).count() + ")";
    }

    @Override
    public IconName getNodeType() {
        return IconName.FolderSqlConnections;
    }
}
