/*
 * Root node for the user's own resources, titled Local Resources; because it reports itself local,
 * every node below it inherits isLocal true.
 */
package app.explorer.resources;

import t3.utils.gui.icons.IconName;

public class LocalResourcesNode extends ExplorerNode {
    private static final String LOCAL_RESOURCES_NAME = "Local Resources";

    public LocalResourcesNode() {
        super(LOCAL_RESOURCES_NAME);
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public IconName getNodeType() {
        return IconName.LocalFolder;
    }
}
