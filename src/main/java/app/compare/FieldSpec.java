/*
 * Names one document field together with how its path is matched, and converts it to and from a
 * map with VERSION 1. equals and hashCode both use only the name and the match type, so specs
 * behave consistently as set or map keys and in ordered list comparisons.
 */
package app.compare;

import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

public class FieldSpec {

    // Field names below are looked up by name in registerConverters.

    // format version written by toMap
    public static final int dV = 1;

    public String fieldName= "";
    // match type
    public MatchType eG = MatchType.ABSOLUTE_PATH;

    public FieldSpec(String fieldName, MatchType matchType) {
        this.fieldName = fieldName;
        this.eG = matchType;
    }

    public FieldSpec(FieldSpec toCopy) {
        this.fieldName = toCopy.fieldName;
        this.eG = toCopy.eG;
    }

    @Override
    public int hashCode() {
        // Hashes the match type through its toString, which agrees with equals because equal enum
        // constants give equal strings.
        return 31 * fieldName.hashCode() + eG.toString().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (! (o instanceof FieldSpec) ) {
            return false;
        }
        FieldSpec other = (FieldSpec) o;
        return (  fieldName.equals( other.fieldName)
               && eG.equals(other.eG)
               );
    }

    /**
     * Stores the enum's name(), which fromMap reads back with valueOf, so the round trip holds
     * even if MatchType overrides toString.
     */
    public Map toMap() {
        Map result = new HashMap();
        result.put("VERSION", dV);
        result.put("fieldName", fieldName);
        result.put("matchType", eG.name());
        return result;
    }

    /**
     * Any VERSION other than 1 returns null. A missing VERSION throws NullPointerException on
     * unboxing, and an unknown matchType name throws IllegalArgumentException from valueOf.
     */
    public static FieldSpec fromMap(Map map) {
        int version = (Integer) map.get("VERSION");
        if (version == 1) {
            String fieldName = (String) map.get("fieldName");
            MatchType matchType = MatchType.valueOf( (String) map.get("matchType"));
            return new FieldSpec(fieldName,matchType);
        }
        return null;
    }

    public static void registerConverters(XStream xstream) {
        try {
            xstream.aliasField("dM",FieldSpec.class, FieldSpec.class.getDeclaredField("dV").getName());
            xstream.aliasField("ex", FieldSpec.class, FieldSpec.class.getDeclaredField("eG").getName());
        } catch (NoSuchFieldException e) {
            Logger.error(e, "Field not found");
        }
    }

}
