/*
 * Models one script unit: its id, source collection, script text, output target and unit number,
 * plus listeners told about each resolved output path. Whenever the source is set through a
 * constructor or setSource, the connection id and the SourceLabel are derived from it, so the
 * three stay in step. toMap always writes version 2, and fromMap reads both that and version 1
 * maps, where ids and sources are stored as objects.
 */
package t3.eldanex.gui.intellishell.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.ExportSourceFactory;
import t3.utils.export.source.ExportSourceType;
import t3.utils.files.path.PathUtils;

/**
 * Bean kommt zum Einsatz in IntelliShell
 */
public class ScriptJobUnit {
    // Field names are looked up by name in IntelliShellScriptJob.registerConverters
    UUID MI; // unit id
    UUID yA; // connection id
    String MJ; // script
    String MK; // target file path
    SourceLabel ML; // source label
    ExportSource Mk; // source
    ScriptTarget MM; // target
    /**
     * Raw list of Consumer objects, each given the output path as a String; it is not part of
     * toMap's output.
     */
    private List MN = new ArrayList<>(); // listeners
    private Integer MO; // unit number


    /**
     * Used by fromMap; the source must be non-null because its connection id and label are read
     * here.
     */
    private ScriptJobUnit(UUID id, String script, String targetFilePath, ExportSource source, Integer unitNumber, ScriptTarget target) {
        this.MI = id;
        this.yA = source.getConnectionId();

        this.MJ = script;
        this.MK = targetFilePath;
        this.Mk = source;
        this.MO = unitNumber;
        this.MM = target;
        this.setSourceLabel(new SourceLabel(source));
    }

    /**
     * Leaves script, target file path, unit number and target null until they are set.
     */
    private ScriptJobUnit(UUID id, ExportSource source) {
        this.MI = id;
        this.yA = source.getConnectionId();
        this.Mk = source;
        this.setSourceLabel(new SourceLabel(source));
    }


    public static ScriptJobUnit create(UUID id, ExportSource source) {
        // A null id gets a random one.
        return new ScriptJobUnit((null != id ? id : UUID.randomUUID()), source);

    }

    public UUID getUnitId() {
        return MI;
    }

    public void setSourceLabel(SourceLabel sourceLabel) {
        this.ML = sourceLabel;
    }

    public Integer getUnitNumber() {
        return MO;
    }

    public void setUnitNumber(Integer number) {
        this.MO = number;
    }

    public SourceLabel getSourceLabel() {
        return ML;
    }

    public UUID getConnectionId() {
        return yA;
    }

    public void setConnectionId(UUID connectionId) {
        this.yA = connectionId;
    }

    public String getScript() {
        return MJ;
    }

    public void setScript(String script) {
        this.MJ = script;
    }

    public ExportSource getSource() {
        return Mk;
    }

    public String getTargetFilePath() {
        return MK;
    }

    public void setTargetFilePath(String filePath) {
        MK = filePath;
    }

    public void setSource(ExportSource source) {
        this.Mk = source;
        // As in the constructors, the connection id and label follow the new source.
        this.yA = source.getConnectionId();
        this.setSourceLabel(new SourceLabel(source));
    }

    public boolean hasValidSource() {

        if (Mk == null) {
            return false;
        } else {
            return Mk.isValid();
        }
    }

    public ScriptTarget getTarget() {
        return MM;
    }

    public void setTarget(ScriptTarget target) {
        // The target must be non-null; its description overwrites the stored target file path,
        // which runUnit uses only when no target is set.
        this.MM = target;
        this.MK = target.describe();
    }


    public String describe() {
        // A connection the manager cannot find is shown as "<Connection not found>"; the target
        // must be set, since its description is appended.
        ConnectionInfo connection = ConnectionManager.getInstance().getConnection(this.getConnectionId());

        StringBuilder description = new StringBuilder();
        description.append("IntelliShell Script")
                .append("\n\n")
                .append("Source connection (MongoDB):\n\t")
                .append(connection != null ? connection.getDisplayName() : "<Connection not found>")
        ;
        description.append("\nTarget File path: ").append(this.getTarget().describe());

        return description.toString();
    }

    public String getFileExtension() {
        // Constant extension that IntelliShellScriptJob.runUnit uses for the output file name.
        return ".txt";
    }

    public void regenerateId() {
        this.MI = UUID.randomUUID();
    }


    public void addListener(Consumer listener) {
        MN.add(listener);
    }

    public Path resolveOutputPath(Path prefix) {

        // PathUtils.prepare decides the final path; listeners get its string form before the
        // caller writes to it.
        Path path = PathUtils.prepare(prefix);

        notifyListeners(path);

        return path;

    }

    public void notifyListeners(Path p) {
        MN.forEach((l) -> ((Consumer) l).accept(p.toString()));
    }

    /**
     * Always version 2, with the id as a String and the source and target as nested maps. The id
     * and source must be set.
     */
    public Map toMap() {
        Map map = new HashMap<>();
        map.put("version", 2);
        map.put("unitId", MI.toString());
        map.put("script", MJ);
        map.put("targetFilePath", MK);
        map.put("source", Mk.toMap());
        map.put("unitNumber", MO);
        // A unit without a target yet (just added) is written without one.
        if (MM != null) {
            map.put("intelliShellScriptTarget", MM.toMap());
        }
        return map;
    }

    public static ScriptJobUnit fromMap(Map map) {
        UUID unitId;
        // A missing or non-numeric version counts as 1.
        int version = map.get("version") instanceof Number ? ((Number) map.get("version")).intValue() : 1;
        if (version > 1) {
            // Version 2 ids are strings; version 1 maps hold the UUID object itself.
            unitId = UUID.fromString((String) map.get("unitId"));
        } else {
            unitId = (UUID) map.get("unitId");
        }

        String script = (String) map.get("script");
        String targetFilePath = (String) map.get("targetFilePath");
        ExportSource source;
        if (version > 1) {
            Map  sourceMap=  (Map)map.get("source");
            // The source map's "type" entry must name an ExportSourceType constant, else valueOf
            // throws IllegalArgumentException; the factory builds the source from the rest of the
            // map.
            ExportSourceType t = ExportSourceType.valueOf((String)sourceMap.get("type"));
            source = ExportSourceFactory.create(t, sourceMap);
        } else {
            source = (ExportSource) map.get("source");
        }


        // A missing or non-numeric number leaves the unit unnumbered (null).
        Integer unitNumber = map.get("unitNumber") instanceof Number ? ((Number) map.get("unitNumber")).intValue() : null;
        // The target is a nested map in every version; a unit saved without one has none.
        Map targetMap = (Map) map.get("intelliShellScriptTarget");
        ScriptTarget target = targetMap == null ? null : ScriptTarget.fromMap(targetMap);
        // The result has no listeners, and its connection id and label are derived from the
        // rebuilt source.
        return new ScriptJobUnit(unitId, script, targetFilePath, source, unitNumber, target);
    }

}
