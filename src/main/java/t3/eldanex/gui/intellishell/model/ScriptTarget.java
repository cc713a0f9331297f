/*
 * Wraps the container an output goes to, together with a path-validity state, and saves and
 * restores both as a map. The state starts valid; toMap writes "invalidPath" only when invalid,
 * and fromMap marks the target invalid whenever that key is present, so the flag survives a round
 * trip. Equality and hash use the container alone.
 */
package t3.eldanex.gui.intellishell.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import t3.utils.export.SharedUserItem;

public class ScriptTarget{
    // Field names are looked up by name in IntelliShellScriptJob.registerConverters
    private final PathValidity MR = PathValidity.createValid(); // path state
    private SharedUserItem MS; // container

    public ScriptTarget(SharedUserItem container) {
        this.MS = container;
    }

    public SharedUserItem getContainer() {
        return MS;
    }


    public String getContainerType() {
       return MS.getType();
    }

    public Map toMap() {
        Map map = new HashMap<>();
        map.put("container", MS.toMap());

        // An invalid target with no stored path still writes "", which keeps it invalid on reload.
        if (!isPathValid())
            map.put("invalidPath", getInvalidPath());

        return map;

    }


    public static ScriptTarget fromMap(Map map) {


        ScriptTarget target = new ScriptTarget(SharedUserItem.fromMap((Map) map.get("container")));

        if (null != map.get("invalidPath")) {
            target.setInvalidPath((String) map.get("invalidPath"));
            target.setPathValid(false);
        }

        return target;

    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScriptTarget t = (ScriptTarget) o;
        return Objects.equals(this.MS, t.MS);
    }

    @Override
    public int hashCode() {
        return Objects.hash(MS);
    }

    public String describe() {
        // The container's toString, which ScriptJobUnit.setTarget also stores as the target file
        // path.
        return MS.toString();
    }


    public void setPathValid(boolean b) {
        MR.setValid(b);
    }

    public void setInvalidPath(String invalidPath) {
        MR.setInvalidPath(invalidPath);
    }

    public boolean isPathValid() {
        return this.MR.isValid();
    }


    public String getInvalidPath() {
        return MR.getInvalidPath();
    }
}
