package t3.eldanex.gui.intellishell.model;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.export.ExportEntry;

/**
 * Job owning an ordered list of units. It is saved either as a plain map (toMap and the map
 * constructor) or by XStream under the field aliases registered below.
 */
public class IntelliShellScriptJob {
    private final static int VERSION = 2;
    // Field names are looked up by name in registerConverters
    UUID MG; // job id
    private List MH = new ArrayList<>(); // units

    public IntelliShellScriptJob(UUID jobId) {
        this.MG = jobId;
    }

    public IntelliShellScriptJob(Map map) {
        MH = new ArrayList<>();
        // Version 2 and later store jobId as a String, version 1 as a UUID object, and a map
        // without jobId gets a fresh random id. If jobId is present, version must be present too.
        if (map.containsKey("jobId") && (int) map.get("version") > 1) {
            MG = UUID.fromString((String) map.get("jobId"));
        } else if (map.containsKey("jobId") && (int) map.get("version") == 1) {
            MG = (UUID) map.get("jobId");
        } else {
            MG = UUID.randomUUID();
        }

        // The unit list key must be present. Each entry is rebuilt through ScriptJobUnit.fromMap.
        List<Map> unitList = (List) map.get("intelliShellScriptJobUnits");
        for (Map unitMap : unitList) {
            MH.add(ScriptJobUnit.fromMap(unitMap));
        }
    }

    public UUID getJobId() {
        return MG;
    }

    public void setUnits(List units) {
        this.MH = units;
    }

    public List getUnits() {
        return MH;
    }

    /**
     * Always written as version 2 with the id as a String, so the output reads back through the
     * version > 1 branch.
     */
    public Map toMap() {
        Map map = new HashMap<>();
        map.put("version",VERSION);
        map.put("jobId", MG.toString());
        List<Map> unitList = ((List<ScriptJobUnit>) MH).stream().map(ScriptJobUnit::toMap).collect(Collectors.toList());
        map.put("intelliShellScriptJobUnits", unitList);
        return map;
    }

    /**
     * Units are rebuilt from their maps rather than shared with this job, but the job and unit ids
     * stay the same.
     */
    public IntelliShellScriptJob copy() {
        return new IntelliShellScriptJob(toMap());
    }

    /**
     * Same as copy except that the job id and every unit id are replaced.
     */
    public IntelliShellScriptJob duplicate() {
        IntelliShellScriptJob n = copy();
        n.regenerateIds();
        return n;
    }

    public void regenerateIds() {
        this.MG = UUID.randomUUID();
        // Every element must be a ScriptJobUnit, or the cast throws ClassCastException.
        for (Object u : this.MH) {
            ScriptJobUnit unit = (ScriptJobUnit) u;
            unit.regenerateId();
        }
    }

    /**
     * If a listed field is renamed, getDeclaredField throws. The error is only logged, and the
     * aliases after it are never registered.
     */
    public static void registerConverters(XStream xstream) {

        try {

            xstream.aliasField("IZ", IntelliShellScriptJob.class, IntelliShellScriptJob.class.getDeclaredField("MG").getName());
            xstream.aliasField("Ja", IntelliShellScriptJob.class, IntelliShellScriptJob.class.getDeclaredField("MH").getName());

            xstream.aliasField("Jb", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("MI").getName());
            xstream.aliasField("fJ", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("yA").getName());
            xstream.aliasField("Jc", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("MJ").getName());
            xstream.aliasField("Jd", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("MK").getName());
            xstream.aliasField("Je", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("ML").getName());
            xstream.aliasField("IA", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("Mk").getName());
            xstream.aliasField("Jf", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("MM").getName());
            xstream.aliasField("Jg", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("MN").getName());
            xstream.aliasField("Jh", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("MO").getName());

            // Aliases are scoped to their class, so reusing IA here does not clash with
            // ScriptJobUnit.
            xstream.aliasField("IA", SourceLabel.class, SourceLabel.class.getDeclaredField("Mk").getName());

            xstream.aliasField("Ji", UnitRow.class, UnitRow.class.getDeclaredField("MP").getName());
            xstream.aliasField("Gb", UnitRow.class, UnitRow.class.getDeclaredField("Jz").getName());
            xstream.aliasField("Jj", UnitRow.class, UnitRow.class.getDeclaredField("MQ").getName());

            xstream.aliasField("Jk", ScriptTarget.class, ScriptTarget.class.getDeclaredField("MR").getName());
            xstream.aliasField("Jl", ScriptTarget.class, ScriptTarget.class.getDeclaredField("MS").getName());
            xstream.aliasField("Jm", PathValidity.class, PathValidity.class.getDeclaredField("MT").getName());
            xstream.aliasField("Jn", PathValidity.class, PathValidity.class.getDeclaredField("MU").getName());

            xstream.aliasField("bsa", ExportEntry.class, ExportEntry.class.getDeclaredField("bzF").getName());
            xstream.aliasField("boa", ExportEntry.class, ExportEntry.class.getDeclaredField("bvy").getName());

        } catch (NoSuchFieldException e) {
            Logger.error(e, "Field not found");
        }
    }
}
