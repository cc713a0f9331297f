/*
 * Holds an ordered list of script units under a job id, runs them through mongosh, and saves or
 * restores them as nested maps. run walks the units in list order and gets one result line for
 * each from runUnit, which checks the unit's source and output folder, prefixes the script with a
 * collection binding and writes the shell output to a file. toMap always writes version 2 with
 * string ids, and the Map constructor also accepts older maps that hold UUID objects; copy and
 * duplicate reuse that round trip. registerConverters gives fields of the model classes short
 * XStream names.
 */
package t3.eldanex.gui.intellishell.model;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.pmw.tinylog.Logger;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.ExportEntry;
import t3.utils.export.source.ExportSource;
import t3.utils.files.path.PathUtils;
import t3.utils.shell.MongoShell;

public class IntelliShellScriptJob {
    /**
     * Written by toMap only; the Map constructor tells formats apart by the type of the jobId
     * value.
     */
    private final static int VERSION = 2;
    // Field names are looked up by name in registerConverters
    UUID MG; // job id
    /**
     * Raw list; run, toMap and regenerateIds cast each element to ScriptJobUnit.
     */
    private List MH = new ArrayList<>(); // units

    public IntelliShellScriptJob(UUID jobId) {
        this.MG = jobId;
    }

    public IntelliShellScriptJob(Map map) {
        MH = new ArrayList<>();
        // Version 2 and later store jobId as a String, version 1 (or no version) as a UUID
        // object, and a map without jobId gets a fresh random id.
        Object id = map.get("jobId");
        if (id instanceof UUID) {
            MG = (UUID) id;
        } else if (id != null) {
            // A malformed string makes UUID.fromString throw IllegalArgumentException.
            MG = UUID.fromString(id.toString());
        } else {
            MG = UUID.randomUUID();
        }

        // Each entry is rebuilt through ScriptJobUnit.fromMap; a map without units gives none.
        List<Map> unitList = (List) map.get("intelliShellScriptJobUnits");
        if (unitList != null) {
            for (Map unitMap : unitList) {
                MH.add(ScriptJobUnit.fromMap(unitMap));
            }
        }
    }

    /**
     * Runs each unit's script with mongosh against its collection's database, with the
     * collection bound as {@code coll} (its name as {@code collName}), and writes the output to
     * the unit's .txt file in its target folder. One line a unit: where its output went, or why
     * it failed.
     */
    public List<String> run(BooleanSupplier cancelled) {
        List<String> lines = new ArrayList<>();
        for (Object u : MH) {
            ScriptJobUnit unit = (ScriptJobUnit) u;
            // Cancellation is polled before each unit, and the supplier is also passed to mongosh
            // for the unit in progress; with three units and cancellation raised during the first,
            // the result is that unit's line and then "Cancelled.".
            if (cancelled != null && cancelled.getAsBoolean()) {
                lines.add("Cancelled.");
                break;
            }
            lines.add(runUnit(unit, cancelled));
        }
        return lines;
    }

    private static String runUnit(ScriptJobUnit unit, BooleanSupplier cancelled) {
        ExportSource source = unit.getSource();
        // The name heads the result line and the output file name: "db.collection", or "unit 4"
        // for a unit without a source, which then fails the next check.
        String name = source == null ? "unit " + unit.getUnitNumber() : source.getDatabaseName() + "." + source.getCollectionName();
        try {
            if (!unit.hasValidSource()) {
                return name + ": failed: the source's connection is not among the saved connections";
            }
            // The target's container path wins; the stored target file path is used only when no
            // target is set, and an invalid target is rejected even with a non-blank path.
            String folder = unit.getTarget() != null ? unit.getTarget().getContainer().getPath() : unit.getTargetFilePath();
            if (folder == null || folder.isBlank() || (unit.getTarget() != null && !unit.getTarget().isPathValid())) {
                return name + ": failed: no valid output folder";
            }
            ConnectionInfo info = ConnectionManager.getInstance().getConnection(source.getConnectionId());
            String script = bindCollection(source.getCollectionName(), unit.getScript() == null ? "" : unit.getScript());
            MongoShell.Result result = MongoShell.run(info.toConnectionString(), source.getDatabaseName(), script, cancelled);
            // Folder plus the safe form of the name and ".txt"; resolveOutputPath prepares it and
            // tells the unit's listeners before the write.
            Path file = unit.resolveOutputPath(Paths.get(folder, PathUtils.safeName(name) + unit.getFileExtension()));
            // Output is written as UTF-8, replacing any earlier file, even when mongosh exits with
            // an error.
            Files.writeString(file, result.output);
            return result.isSuccess() ? name + ": output written to " + file
                    : name + ": failed (mongosh exit code " + result.exitCode + "), output written to " + file;
        } catch (Exception e) {
            Logger.warn(e, "Script unit {} failed", name);
            return name + ": failed: " + e.getMessage();
        }
    }

    /** The script with the collection bound: {@code collName} (its name) and {@code coll}. */
    public static String bindCollection(String collection, String script) {
        // User code then reaches the collection as coll without naming it; the name goes through
        // MongoShell.quote.
        return "var collName = " + MongoShell.quote(collection) + ";\nvar coll = db.getCollection(collName);\n" + script;
    }

    public UUID getJobId() {
        return MG;
    }

    /**
     * Keeps the caller's list itself, so later changes to it affect run and toMap.
     */
    public void setUnits(List units) {
        this.MH = units;
    }

    public List getUnits() {
        return MH;
    }

    public Map toMap() {
        Map map = new HashMap<>();
        map.put("version",VERSION);
        map.put("jobId", MG.toString());
        List<Map> unitList = ((List<ScriptJobUnit>) MH).stream().map(ScriptJobUnit::toMap).collect(Collectors.toList());
        map.put("intelliShellScriptJobUnits", unitList);
        return map;
    }

    /**
     * Builds new unit objects by a toMap and Map round trip; ids stay the same, and unit listeners
     * are not carried over.
     */
    public IntelliShellScriptJob copy() {
        return new IntelliShellScriptJob(toMap());
    }

    /**
     * Same as copy, but the job and every unit get new random ids.
     */
    public IntelliShellScriptJob duplicate() {
        IntelliShellScriptJob n = copy();
        n.regenerateIds();
        return n;
    }

    public void regenerateIds() {
        this.MG = UUID.randomUUID();
        for (Object u : this.MH) {
            ScriptJobUnit unit = (ScriptJobUnit) u;
            unit.regenerateId();
        }
    }

    public static void registerConverters(XStream xstream) {

        // Each getDeclaredField call fails with NoSuchFieldException when a field is renamed; that
        // skips every later alias and only logs an error.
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
