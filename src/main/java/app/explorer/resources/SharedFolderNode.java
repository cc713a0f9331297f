/*
 * Top-level node for one shared folder, named after it. Because isLocal is false, its category
 * folders list the shared folder's own resources.
 */
package app.explorer.resources;

import java.util.Objects;

import app.sharing.SharedFolder;
import t3.utils.gui.icons.IconName;

public class SharedFolderNode extends ExplorerNode {

    private final SharedFolder sharedFolder;

    public SharedFolderNode(SharedFolder sharedFolder) {
        super(sharedFolder.getName());
        this.sharedFolder = sharedFolder;
    }

    @Override
    public boolean isLocal() {
        // Category folders cast a non-local owner to SharedFolderNode, so only this node may
        // return false here.
        return false;
    }

    @Override
    public IconName getNodeType() {
        return IconName.TeamSharingFolder;
    }

    public SharedFolder getSharedFolder() {
        return sharedFolder;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SharedFolderNode that = (SharedFolderNode)obj;
        // Equality rests on the SharedFolder alone, not on the name.
        return sharedFolder.equals(that.sharedFolder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sharedFolder);
    }

}
