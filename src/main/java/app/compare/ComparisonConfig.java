/*
 * Describes one comparison run. It holds the source and target CollectionConfig and how documents
 * are paired, either by _id or by a chosen field list. It also holds which fields are compared
 * (all, a chosen list, or all but an ignored list) and settings such as batch size and float
 * tolerance. toMap writes the current layout with VERSION 2 and string-encoded numbers and flags;
 * fromStrictMap reads that layout back, and copy relies on this. fromMap reads older maps whose
 * collection configs use the legacy format and fills in defaults for anything absent. After
 * construction the three field lists are never null, and their setters refill them in place.
 */
package app.compare;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.XStream;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import t3.utils.collections.MapUtils;
import t3.utils.text.TextEscapers;

public class ComparisonConfig {

    // Field names below are looked up by name in registerConverters.

    // format version written by toMap
    private static final int dV = 2;

    // default match fields: the _id field
    public static final FieldList dW = new FieldList();
    static {
        dW.addField(new FieldSpec("_id", MatchType.N_A));
    }


    // default batch size
    public static final int dX = 1000;
    // default float comparison tolerance
    public static final double dY = 0.000001;

    // source collection config
    private final CollectionConfig dZ;
    // target collection config
    private final CollectionConfig ea;

    /**
     * Match on the ID field.
     * Use either this, or match on custom field(s)
     */
    private boolean eb;
    /**
     * If match on ID is not used, then match using the selected list of fields.
     */
    private final FieldList ec;

    /**
     * Compare all fields, or only the ones selected.
     */
    private CompareMode ed;
    /**
     * List of fields to compare, if we want to compare only a select subset.
     */
    private final FieldList ee;
    /**
     * List of fields to compare, if we want to compare all, except the ignored ones.
     */
    private final FieldList ef;

    // batch size
    private int eg;
    /**
     * Whether numbers are considered equal across types.
     */
    private boolean eh;

    // compare floats with tolerance
    private boolean ei;
    // float comparison tolerance
    private double ej;

    // treat null as missing
    private boolean ek;

    /**
     * A null field list becomes an empty list, so later code can iterate without null checks.
     * Batch size starts at 1000, numbersEqual at false and treatNullAsMissing at true. Float
     * tolerance is left off with a value of 0.0, because those fields are not set here.
     */
    public ComparisonConfig(CollectionConfig sourceConfig,
                            CollectionConfig targetConfig,
                            boolean matchOnId,
                            FieldList matchFields,
                            CompareMode compareMode,
                            FieldList comparisonFields,
                            FieldList ignoredFields) {

        this.dZ = sourceConfig;
        this.ea = targetConfig;
        this.eb = matchOnId;
        this.ec = (matchFields == null) ? new FieldList() : matchFields;
        this.ed = compareMode;
        this.ee = (comparisonFields == null) ? new FieldList() : comparisonFields;
        this.ef = (ignoredFields == null) ? new FieldList() : ignoredFields;
        this.eg = dX;
        this.eh = false;
        this.ek = true;
    }

    /**
     * Runs the base constructor, then overwrites batch size and the number settings;
     * treatNullAsMissing keeps the base value of true.
     */
    public ComparisonConfig(CollectionConfig sourceConfig,
                            CollectionConfig targetConfig,
                            boolean matchOnId,
                            FieldList matchFields,
                            CompareMode compareMode,
                            FieldList comparisonFields,
                            FieldList ignoredFields,
                            int batchSize,
                            boolean numbersEqual,
                            boolean compareFloatsWithTolerance,
                            double floatComparisonTolerance) {

        this(sourceConfig,
             targetConfig,
             matchOnId,
             matchFields,
             compareMode,
             comparisonFields,
             ignoredFields);
        this.eg = batchSize;
        this.eh = numbersEqual;
        this.ei = compareFloatsWithTolerance;
        this.ej = floatComparisonTolerance;
    }

    /**
     * The form both map readers call; each constructor in the chain overwrites what the one before
     * it set.
     */
    public ComparisonConfig(CollectionConfig sourceConfig,
                            CollectionConfig targetConfig,
                            boolean matchOnId,
                            FieldList matchFields,
                            CompareMode compareMode,
                            FieldList comparisonFields,
                            FieldList ignoredFields,
                            int batchSize,
                            boolean numbersEqual,
                            boolean compareFloatsWithTolerance,
                            double floatComparisonTolerance,
                            boolean treatNullAsMissing) {

        this(sourceConfig,
             targetConfig,
             matchOnId,
             matchFields,
             compareMode,
             comparisonFields,
             ignoredFields,
             batchSize,
             numbersEqual,
             compareFloatsWithTolerance,
             floatComparisonTolerance);
        this.ek = treatNullAsMissing;
    }

    /**
     * @return an independent copy of this comparisonConfig
     */
    public ComparisonConfig copy() {
        // Works only because toMap writes every key that fromStrictMap requires. A key added to
        // one without the other makes copy throw IllegalStateException.
        Map asMap = toMap();
        return fromStrictMap(asMap);
    }

    /**
     * Reads older saved maps. Only VERSION and the two collection maps are required, and both
     * collection maps go through fromLegacyMap with the given connection ids. The field lists and
     * string settings are read only when VERSION is 1; for any other version they all take the
     * defaults below.
     */
    public static ComparisonConfig fromMap(Map configmap, UUID sourceConnectionId, UUID targetConnectionId)
            throws IllegalStateException {

        Set<String> missingFields = MapUtils.findMissingKeys(Sets.newHashSet("VERSION","sourceCollectionConfig","targetCollectionConfig"),configmap);
        if (!missingFields.isEmpty()) {
            throw new IllegalStateException("Comparison config has missing fields: "+missingFields);
        }

        // The int cast needs an Integer, so a VERSION stored as the String "1" throws
        // ClassCastException.
        int version = (int) configmap.get("VERSION");

        FieldList matchFields = null;
        FieldList comparisonFields = null;
        FieldList ignoredFields = null;
        String batchSizeStr=null;
        String numbersEqualStr=null;
        String compareFloatsWithToleranceStr=null;
        String floatComparisonToleranceStr=null;
        // Stays true, the same default the constructor uses, when the key is absent or its value
        // is null.
        boolean treatNullAsMissing = true;

        if (version == 1) {
            matchFields = FieldList.fromMapList((List)configmap.get("matchFields"));
            comparisonFields = FieldList.fromMapList((List)configmap.get("comparisonFields"));
            ignoredFields = FieldList.fromMapList((List)configmap.get("ignoredFields"));

            batchSizeStr = (String)configmap.get("batchSize");
            numbersEqualStr = (String)configmap.get("numbersEqual");

            compareFloatsWithToleranceStr = (String)configmap.get("compareFloatsWithTolerance");
            floatComparisonToleranceStr = (String)configmap.get("floatComparisonTolerance");
        }

        // Builds a new FieldList from dW instead of using dW itself, because setMatchFields clears
        // this list in place and would otherwise empty the shared default.
        if (matchFields==null) {
            matchFields = new FieldList(dW);
        }
        if (comparisonFields == null) {
            comparisonFields = new FieldList();
        }
        if (ignoredFields == null) {
            ignoredFields = new FieldList();
        }
        int batchSize;
        boolean numbersEqual;
        boolean compareFloatsWithTolerance;
        double floatComparisonTolerance;

        // Text that does not parse falls back to the default: "abc" gives 1000, while "250" gives
        // 250.
        if (batchSizeStr == null) {
            batchSize = dX;
        } else {
            try {
                batchSize = Integer.parseInt(batchSizeStr);
            } catch (NumberFormatException e) {
                batchSize = dX;
            }
        }

        // The test is exact and case-sensitive, so "TRUE" or "yes" reads as false.
        if (numbersEqualStr == null) {
            numbersEqual = false;
        } else {
            numbersEqual = numbersEqualStr.equals("true");
        }

        if (compareFloatsWithToleranceStr == null) {
            compareFloatsWithTolerance = false;
        } else {
            compareFloatsWithTolerance = compareFloatsWithToleranceStr.equals("true");
        }
        // For example "1e-3" parses to 0.001, and text that is not a number gives 0.000001.
        if (floatComparisonToleranceStr == null) {
            floatComparisonTolerance = dY;
        } else {
            try {
                floatComparisonTolerance = Double.parseDouble(floatComparisonToleranceStr);
            } catch (NumberFormatException e) {
                floatComparisonTolerance = dY;
            }
        }

        // Read for every version. The stored value must be a Boolean, since the cast throws
        // ClassCastException on a String such as "true".
        if (configmap.get("treatNullAsMissing") != null) {
            treatNullAsMissing = (boolean)configmap.get("treatNullAsMissing");
        }

        // matchOnId defaults to true when the key is absent, and CompareMode.fromString receives
        // null when compareMode is absent.
        return new ComparisonConfig(
                CollectionConfig.fromLegacyMap((Map)configmap.get("sourceCollectionConfig"),sourceConnectionId),
                CollectionConfig.fromLegacyMap((Map)configmap.get("targetCollectionConfig"),targetConnectionId),
                configmap.containsKey("matchOnId") ? (boolean)configmap.get("matchOnId") : true,
                matchFields,
                CompareMode.fromString((String)configmap.get("compareMode")),
                comparisonFields,
                ignoredFields,
                batchSize,
                numbersEqual,
                compareFloatsWithTolerance,
                floatComparisonTolerance,
                treatNullAsMissing
        );
    }

    /**
     * Reads the layout toMap writes, and every listed key must be present. batchSize and
     * floatComparisonTolerance arrive as strings, numbersEqual and compareFloatsWithTolerance are
     * compared with "true", and matchOnId and treatNullAsMissing must be Booleans. The collection
     * configs go through CollectionConfig.fromMap, so their connection ids come from the map
     * itself.
     */
    public static ComparisonConfig fromStrictMap(Map configmap) throws IllegalStateException {

        Set<String> missingFields = MapUtils.findMissingKeys(Sets.newHashSet("VERSION","sourceCollectionConfig","targetCollectionConfig",
                                                                "matchOnId","matchFields",
                                                                "compareMode","comparisonFields","ignoredFields",
                                                                "batchSize","numbersEqual",
                                                                "compareFloatsWithTolerance","treatNullAsMissing"),configmap);

        if (!missingFields.isEmpty()) {
            throw new IllegalStateException("Comparison config has missing fields: "+missingFields);
        }

        FieldList matchFields = FieldList.fromMapList((List)configmap.get("matchFields"));
        FieldList comparisonFields = FieldList.fromMapList((List)configmap.get("comparisonFields"));
        FieldList ignoredFields = FieldList.fromMapList((List)configmap.get("ignoredFields"));

        String batchSizeStr = (String)configmap.get("batchSize");
        // equals is called on the stored object, so only the String "true" counts; a Boolean true
        // stored here reads as false.
        boolean numbersEqual = configmap.get("numbersEqual").equals("true");
        boolean compareFloatsWithTolerance = configmap.get("compareFloatsWithTolerance").equals("true");
        String floatComparisonToleranceStr = (String)configmap.get("floatComparisonTolerance");
        boolean treatNullAsMissing = (boolean)configmap.get("treatNullAsMissing");

        int batchSize;
        double floatComparisonTolerance;
        // Integer.parseInt also throws NumberFormatException on null, so a null batchSize, like
        // "abc", yields 1000.
        try {
            batchSize = Integer.parseInt(batchSizeStr);
        } catch (NumberFormatException e) {
            batchSize = dX;
        }
        // A missing tolerance (older files) takes the default; parseDouble(null) would throw
        // NullPointerException.
        if (floatComparisonToleranceStr == null) {
            floatComparisonTolerance = dY;
        } else {
            try {
                floatComparisonTolerance = Double.parseDouble(floatComparisonToleranceStr);
            } catch (NumberFormatException e) {
                floatComparisonTolerance = dY;
            }
        }

        return new ComparisonConfig(
                CollectionConfig.fromMap((Map)configmap.get("sourceCollectionConfig")),
                CollectionConfig.fromMap((Map)configmap.get("targetCollectionConfig")),
                (boolean)configmap.get("matchOnId"),
                matchFields,
                CompareMode.fromString((String)configmap.get("compareMode")),
                comparisonFields,
                ignoredFields,
                batchSize, numbersEqual,
                compareFloatsWithTolerance,
                floatComparisonTolerance,
                treatNullAsMissing
        );
    }

    /**
     * batchSize, floatComparisonTolerance, numbersEqual and compareFloatsWithTolerance are stored
     * as strings, while matchOnId and treatNullAsMissing stay Booleans and VERSION stays an
     * Integer. Both readers cast to exactly these types, so changing a type here must be matched
     * there. Collection configs are nested as maps and field lists as lists of maps.
     */
    public Map toMap() {
        Map map = new LinkedHashMap();
        map.put("VERSION", dV);
        map.put("sourceCollectionConfig", dZ.toMap());
        map.put("targetCollectionConfig", ea.toMap());
        map.put("matchOnId", eb);
        map.put("matchFields", ec.toMapList());
        map.put("compareMode", ed.toString());
        map.put("comparisonFields", ee.toMapList());
        map.put("ignoredFields", ef.toMapList());
        map.put("batchSize", ""+eg);
        map.put("numbersEqual",eh ? "true" : "false");
        map.put("compareFloatsWithTolerance", ei ? "true" : "false");
        map.put("floatComparisonTolerance", ""+ej);
        map.put("treatNullAsMissing", ek);
        return map;
    }

    public CollectionConfig getSourceConfig() {
        return dZ;
    }

    public CollectionConfig getTargetConfig() {
        return ea;
    }

    public boolean isMatchOnId() {
        return eb;
    }

    public void setMatchOnId(boolean matchOnId) {
        this.eb = matchOnId;
    }

    /**
     * When matching on ID this returns the shared static default instead of ec, so the custom list
     * is kept and comes back if matchOnId is switched off.
     */
    public FieldList getEffectiveMatchFields() {
        return eb ? dW : ec;
    }

    public FieldList getMatchFields() {
        return ec;
    }

    /**
     * Joins the escaped names of the effective match fields with ", ". With matchOnId set this
     * gives the escaped form of _id alone, and an empty custom list gives an empty string.
     */
    public String describeEffectiveMatchFields() {
        StringBuilder b = new StringBuilder();
        boolean first = true;
        for (FieldSpec spec : getEffectiveMatchFields()) {
            if (!first) {
                b.append(", ");
            }
            b.append(
                    TextEscapers.DISPLAY_ESCAPER.escape(spec.fieldName)
            );
            first = false;
        }
        return b.toString();
    }

    /**
     * The existing list object is kept and refilled, so anyone holding the result of
     * getMatchFields sees the new contents. The argument must be a different list, because it is
     * read after ec has been cleared.
     */
    public void setMatchFields(FieldList newMatchFields) {
        ec.clear();
        for (FieldSpec field : newMatchFields) {
            ec.addField(field);
        }
    }

    public CompareMode getCompareMode() {
        return ed;
    }

    public void setCompareMode(CompareMode compareMode) {
        this.ed = compareMode;
    }

    public FieldList getComparisonFields() {
        return ee;
    }

    /**
     * ALL_FIELDS gives a fixed label, SPECIFIC_FIELDS lists the chosen fields, and any other mode
     * lists the ignored fields after a prefix. For example, ignored fields a (ANY_OCCURRENCE) and
     * b give "All fields, except: a (any), b", provided the escaper leaves those names unchanged.
     */
    public String describeComparisonFields() {
        if (getCompareMode() == CompareMode.ALL_FIELDS) {
            return "All Fields";
        }
        StringBuilder b = new StringBuilder();
        FieldList listToDescribe;
        if (ed == CompareMode.SPECIFIC_FIELDS) {
            listToDescribe = ee;
        } else {
            listToDescribe = ef;
            b.append("All fields, except: ");
        }
        boolean first=true;
        for (FieldSpec spec : listToDescribe) {
            if (!first) {
                b.append(", ");
            }
            b.append(
                    TextEscapers.DISPLAY_ESCAPER.escape(spec.fieldName)
            );
            // Only ANY_OCCURRENCE gets a marker; every other match type prints the bare name.
            if (spec.eG == MatchType.ANY_OCCURRENCE) {
                b.append(" (any)");
            }
            first = false;
        }
        return b.toString();
    }

    /**
     * Refills the existing list in place, as setMatchFields does, so the argument must not be this
     * same list.
     */
    public void setComparisonFields(FieldList newComparisonFields) {
        ee.clear();
        for (FieldSpec field : newComparisonFields) {
            ee.addField(field);
        }
    }

    public FieldList getIgnoredFields() {
        return ef;
    }

    /**
     * Refills the existing list in place, as setMatchFields does, so the argument must not be this
     * same list.
     */
    public void setIgnoredFields(FieldList newIgnoredFields) {
        ef.clear();
        for (FieldSpec field : newIgnoredFields) {
            ef.addField(field);
        }
    }

    public int getBatchSize() {
        return eg;
    }

    public void setBatchSize(int batchSize) {
        this.eg = batchSize;
    }

    public boolean isNumbersEqual() {
        return eh;
    }

    public void setNumbersEqual(boolean numbersEqual) {
        this.eh = numbersEqual;
    }

    public boolean isCompareFloatsWithTolerance() {
        return ei;
    }

    public void setCompareFloatsWithTolerance(boolean compareFloatsWithTolerance) {
        this.ei = compareFloatsWithTolerance;
    }

    public double getFloatComparisonTolerance() {
        return ej;
    }

    public void setFloatComparisonTolerance(double floatComparisonTolerance) {
        this.ej = floatComparisonTolerance;
    }

    public void setTreatNullAsMissing(boolean treatNullAsMissing) {
        this.ek = treatNullAsMissing;
    }

    public boolean isTreatNullAsMissing() {
        return ek;
    }

    public boolean isComparable() {
        return true;
    }


    /**
     * Compares source, target, compare mode, the three field lists element by element in order,
     * batch size and numbersEqual. matchOnId, the float settings and treatNullAsMissing take no
     * part. Order within a list matters, so [a, b] and [b, a] are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ComparisonConfig that = (ComparisonConfig) o;
        if (!Objects.equals(dZ, that.dZ)) {
            return false;
        }
        if (!Objects.equals(ea,that.ea)) {
            return false;
        }
        if (ed != that.ed) {
            return false;
        }
        if (ec == null) {
            return that.ec == null;
        }
        if (that.ec == null) {
            return false;
        }
        if (ec.size() != that.ec.size()) {
            return false;
        }
        for (int i=0; i<ec.size(); i++) {
            if (!ec.getField(i).equals(that.ec.getField(i))) {
                return false;
            }
        }

        if (ee == null) {
            return that.ee == null;
        }
        if (that.ee == null) {
            return false;
        }
        if (ee.size() != that.ee.size()) {
            return false;
        }
        for (int i=0; i<ee.size(); i++) {
            if (!ee.getField(i).equals(that.ee.getField(i))) {
                return false;
            }
        }

        if (ef == null) {
            return that.ef == null;
        }
        if (that.ef == null) {
            return false;
        }
        if (ef.size() != that.ef.size()) {
            return false;
        }
        for (int i=0; i<ef.size(); i++) {
            if (!ef.getField(i).equals(that.ef.getField(i))) {
                return false;
            }
        }

        if (eg != that.eg) {
            return false;
        }
        if (eh != that.eh) {
            return false;
        }
        return true;
    }

    /**
     * Folds the same fields that equals uses into a chain that multiplies by 31 at each step, so
     * equal configs hash alike. The order of fields within each list changes the result, just as
     * it does for equals.
     */
    @Override
    public int hashCode() {
        int result = (dZ != null ? dZ.hashCode() : 0);
        result = 31 * result + (ea != null ? ea.hashCode() : 0);
        result = 31 * result + ed.hashCode();
        for (FieldSpec fS : ec) {
            result = 31 * result + (fS != null ? fS.hashCode() : 0);
        }
        for (FieldSpec fS : ee) {
            result = 31 * result + (fS != null ? fS.hashCode() : 0);
        }
        for (FieldSpec fS : ef) {
            result = 31 * result + (fS != null ? fS.hashCode() : 0);
        }
        result = 31 * result + (eg);
        result = 31 * result + (eh ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ComparisonConfigData{" +
               "sourceCollectionConfig=" + dZ +
               ", targetCollectionConfig=" + ea +
               '}';
    }

    /**
     * Registers XStream aliases for each declared field. As in CollectionConfig, one renamed field
     * logs an error and skips every alias after it.
     */
    public static void registerConverters(XStream xstream) {
        try {
            xstream.aliasField("dM", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("dV").getName());
            xstream.aliasField("dN", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("dW").getName());
            xstream.aliasField("dO", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("dX").getName());
            xstream.aliasField("dP", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("dY").getName());
            xstream.aliasField("dQ", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("dZ").getName());
            xstream.aliasField("dR", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("ea").getName());
            xstream.aliasField("dS", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("eb").getName());
            xstream.aliasField("dT", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("ec").getName());
            xstream.aliasField("dU", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("ed").getName());
            xstream.aliasField("dV", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("ee").getName());
            xstream.aliasField("dW", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("ef").getName());
            xstream.aliasField("dX", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("eg").getName());
            xstream.aliasField("dY", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("eh").getName());
            xstream.aliasField("dZ", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("ei").getName());
            xstream.aliasField("ea", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("ej").getName());
            xstream.aliasField("eb", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField("ek").getName());
        } catch (NoSuchFieldException e) {
            Logger.error(e, "Field not found");
        }
    }

}
