/*
 * Holds where one side of a comparison reads its documents (a connection id, database, collection,
 * filter query and projection) and turns these to and from a plain map. toMap writes the current
 * layout with VERSION "6" and fromMap reads it back. fromLegacyMap reads "5.0.0" maps, which carry
 * no connection id, so the caller supplies one. Each construction asks the ConnectionManager
 * singleton for the connection's display name, which is neither stored in the map nor used by
 * equals and hashCode. copy is a round trip through toMap and fromMap.
 */
package app.compare;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.XStream;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.pmw.tinylog.Logger;

import t3.utils.collections.MapUtils;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;

public class CollectionConfig {

    // Field names below are looked up by name in registerConverters.

    // format version written by toMap
    private static final String dO = "6";

    // default filter query
    public static final String dM = "{}";
    // default projection fields
    public static final String dN = "{}";

    private final UUID connectionId;
    /**
     * Resolved once in the constructor and never updated, so renaming the connection later does
     * not change it on an existing instance.
     */
    private final String connectionName;
    // database name
    private final String dR;
    // collection name
    private final String dS;
    // filter query
    private String dT;
    // projection fields
    private String dU;

    /**
     * Stores the given values as they are, nulls included; only the connection name is derived.
     * When ConnectionManager does not know the id, the name becomes placeholder text rather than
     * being left unset.
     */
    public CollectionConfig(UUID connectionId, String databaseName, String collectionName, String filterQuery, String projectionFields) {
        this.connectionId = connectionId;
        this.dR = databaseName;
        this.dS = collectionName;
        this.dT = filterQuery;
        this.dU = projectionFields;

        ConnectionInfo connectionInfo = ConnectionManager.getInstance().findConnection(this.connectionId);
        if (connectionInfo != null) {
            this.connectionName = connectionInfo.getName();
        } else {
            this.connectionName = "Connection not found";
        }
    }

    /**
     * The copy runs the constructor again, so its connection name is looked up afresh and can
     * differ from this one's if the connection was renamed or removed in between.
     */
    public CollectionConfig copy() {
        Map asMap = toMap();
        CollectionConfig copy = fromMap(asMap);
        return copy;
    }


    /**
     * Requires the VERSION, connectionId, databaseName and collectionName keys but never checks
     * VERSION's value. A missing filter or projection key falls back to "{}", while a key present
     * with a null value stays null, since only containsKey is tested. connectionId must hold a
     * UUID, or the cast throws ClassCastException.
     */
    public static CollectionConfig fromMap(Map map) throws IllegalStateException {

        Set<String> missingFields = MapUtils.findMissingKeys(Sets.newHashSet("VERSION","connectionId","databaseName","collectionName"),map);

        if (!missingFields.isEmpty()) {
            throw new IllegalStateException("Collection config has missing fields: "+missingFields);
        }

        UUID connectionId = (UUID)map.get("connectionId");

        String databaseName = (String) map.get("databaseName");
        String collectionName = (String) map.get("collectionName");

        String filterQuery = map.containsKey("filterQuery") ? (String) map.get("filterQuery") : dM;

        String projectionFields = map.containsKey("projectionFields") ? (String) map.get("projectionFields") : dN;

        return new CollectionConfig(connectionId, databaseName, collectionName, filterQuery, projectionFields);
    }

    /**
     * connectionId comes from the caller and may be null. VERSION must equal the String "5.0.0"
     * exactly, so an Integer 5 or the text "5.0" is rejected. The missing-key check runs first, so
     * a map that lacks fields reports those fields rather than an unsupported version.
     */
    public static CollectionConfig fromLegacyMap(Map map, @Nullable UUID connectionId) throws IllegalStateException {

        Set<String> missingFields = MapUtils.findMissingKeys(Sets.newHashSet("VERSION","databaseName","collectionName"),map);

        if (!missingFields.isEmpty()) {
            throw new IllegalStateException("Collection config has missing fields: "+missingFields);
        }

        Object version = map.get("VERSION");

        String databaseName = (String) map.get("databaseName");
        String collectionName = (String) map.get("collectionName");

        String filterQuery = map.containsKey("filterQuery") ? (String) map.get("filterQuery") : dM;

        String projectionFields = map.containsKey("projectionFields") ? (String) map.get("projectionFields") : dN;

        if (! version.equals("5.0.0") ) {
            throw new IllegalStateException("Unsupported configuration format: " + version);
        }

        return new CollectionConfig(connectionId, databaseName, collectionName, filterQuery, projectionFields);
    }

    /**
     * The LinkedHashMap keeps insertion order, so iterating the result follows the order written
     * here. connectionName is not written; it is recomputed whenever a map is read back.
     */
    public Map toMap() {
        Map map = new LinkedHashMap();
        map.put("VERSION", dO);
        map.put("connectionId", connectionId);
        map.put("databaseName", dR);
        map.put("collectionName", dS);
        map.put("filterQuery", dT);
        map.put("projectionFields", dU);
        return map;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    @SuppressWarnings("unused") // Informational field, used for informing the user.
    public String getConnectionName() {
        return connectionName;
    }

    public String getDatabaseName() {
        return dR;
    }

    public String getCollectionName() {
        return dS;
    }

    public String getFilterQuery() {
        return dT;
    }

    public void setFilterQuery(String filterQuery) {
        this.dT = filterQuery;
    }

    public String getProjectionFields() {
        return dU;
    }

    /**
     * A null argument is replaced by the default "{}", whereas setFilterQuery stores null as
     * given.
     */
    public void setProjectionFields(String projectionFields) {
        if (projectionFields == null) {
            projectionFields = dN;
        }
        this.dU = projectionFields;
    }

    /**
     * Compares connection id, database, collection, filter and projection. connectionName takes no
     * part, so two configs with the same id stay equal even if one was built while the connection
     * could not be found.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CollectionConfig that = (CollectionConfig) o;
        if (! Objects.equals(connectionId,that.connectionId)) {
            return false;
        }
        if (! Objects.equals(dS,that.dS)) {
            return false;
        }
        if (! Objects.equals(dR,that.dR)) {
            return false;
        }
        if (! Objects.equals(dT,that.dT)) {
            return false;
        }
        // The projection is part of the identity, as in hashCode.
        if (! Objects.equals(dU,that.dU)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionId,dR, dS, dT, dU);
    }

    @Override
    public String toString() {
        return "CollectionConfigData{" +
               ", connectionName='" + connectionName + '\'' +
               ", databaseName='" + dR + '\'' +
               ", collectionName='" + dS + '\'' +
               ", filterQuery='" + dT + '\'' +
               '}';
    }

    /**
     * Registers XML aliases for this class's fields on the given XStream. getDeclaredField fails
     * with NoSuchFieldException if a field has been renamed. Because every call shares one try
     * block, the first missing field logs an error and no alias after it is registered.
     */
    public static void registerConverters(XStream xstream) {
        try {
            xstream.aliasField("dF", CollectionConfig.class, CollectionConfig.class.getDeclaredField("dM").getName());
            xstream.aliasField("dG", CollectionConfig.class, CollectionConfig.class.getDeclaredField("dN").getName());
            xstream.aliasField("dH", CollectionConfig.class, CollectionConfig.class.getDeclaredField("dO").getName());
            xstream.aliasField("dI", CollectionConfig.class, CollectionConfig.class.getDeclaredField("dR").getName());
            xstream.aliasField("dJ", CollectionConfig.class, CollectionConfig.class.getDeclaredField("dS").getName());
            xstream.aliasField("dK", CollectionConfig.class, CollectionConfig.class.getDeclaredField("dT").getName());
            xstream.aliasField("dL", CollectionConfig.class, CollectionConfig.class.getDeclaredField("dU").getName());
        } catch (NoSuchFieldException e) {
            Logger.error(e, "Field not found");
        }
    }

}
