/*
 * One table: its fields keyed by id, its relationships to other tables with a cardinality, and the
 * join-distance record that TableDistanceAlgorithm writes. defineRelationship records links in
 * both directions, and equality and hashing use only the id.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

import com.ibm.bi.predict.types.Identifiable;

import java.util.LinkedHashMap;
import java.util.Map;

public class TableCharacteristics implements Identifiable {

    private final String id;
    private final Map<String, FieldCharacteristics> fieldCharacteristics;
    /**
     * Package-visible so TableDistanceAlgorithm.clearJoinInfo can walk it; keyed by table, whose
     * equality is by id, and insertion order fixes traversal order.
     */
    final Map<TableCharacteristics, Cardinality> relationships;
    private final DatabaseProvider provider;
    private final String namespaceId;
    /**
     * Null until a distance run reaches this table; the count getters below need it set.
     */
    private TableDistance joinInfo;


    public TableCharacteristics(String id, DatabaseProvider provider, String namespaceId) {
        this.id = id;
        this.fieldCharacteristics = new LinkedHashMap<>();
        this.relationships = new LinkedHashMap<>();
        this.provider = provider;
        this.namespaceId = namespaceId;
        this.joinInfo = null;
    }

    /**
     * Records the cardinality as seen from 'from' and its reverse from 'to', so ONE_TO_MANY here
     * becomes MANY_TO_ONE on the other side.
     */
    public static void defineRelationship(TableCharacteristics from, TableCharacteristics to, Cardinality cardinality) {
        from.addRelationship(to, cardinality);
        to.addRelationship(from, Cardinality.reverse(cardinality));
    }

    /**
     * A repeated link keeps the preferred cardinality, so ONE_TO_MANY followed by MANY_TO_ONE
     * leaves MANY_TO_ONE.
     */
    private void addRelationship(TableCharacteristics other, Cardinality cardinality) {
        Cardinality current = relationships.get(other);
        relationships.put(other, Cardinality.better(current, cardinality));
    }

    /**
     * Also adds this table to the field's list; adding a field twice overwrites the map entry but
     * lists this table twice on the field.
     */
    public void addField(FieldCharacteristics field) {
        fieldCharacteristics.put(field.id(), field);
        field.addTable(this);
    }

    public String id() {
        return id;
    }

    public FieldCharacteristics getFieldById(String id) {
        return fieldCharacteristics.get(id);
    }

    public Map<String, FieldCharacteristics> fields() {
        return fieldCharacteristics;
    }

    public Map<TableCharacteristics, Cardinality> relationships() {
        return relationships;
    }

    public DatabaseProvider provider() {
        return provider;
    }

    public String namespaceId() {
        return namespaceId;
    }

    void setJoinInfo(TableDistance info) {
        joinInfo = info;
    }

    public TableDistance joinInfo() {
        return joinInfo;
    }

    public int separation() {
        return joinInfo.separation();
    }

    public int oneToManyCount() {
        return joinInfo.oneToManyCount();
    }

    public int manyToOneCount() {
        return joinInfo.manyToOneCount();
    }

    public int manyToManyCount() {
        return joinInfo.manyToManyCount();
    }

    @Override
    public String toString() {
        return "<TABLE-" + id + '>';
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof TableCharacteristics)) return false;
        return id.equals(((TableCharacteristics) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
