/*
 * Holds a valid flag and an optional invalid path for an output target. The flag is volatile, so a
 * change made on one thread is seen on another.
 */
package t3.eldanex.gui.intellishell.model;

import java.util.Optional;

public class PathValidity{
    // Field names are looked up by name in IntelliShellScriptJob.registerConverters
    public Optional MT; // invalid path
    private volatile boolean MU; // valid

    public static PathValidity createValid() {
       return new PathValidity (true, Optional.empty());
    }

    public PathValidity(Boolean valid, Optional invalidPath) {
        this.MU = valid;
        this.MT = invalidPath;
    }

    public boolean isValid() {
        return this.MU;
    }

    public void setValid(Boolean b) {
        this.MU = b;
    }

    public void setInvalidPath(String s) {
        MT = Optional.ofNullable(s);
    }

    public String getInvalidPath() {
        // An empty optional reads as "".
        return (String) MT.orElse("");
    }
}
