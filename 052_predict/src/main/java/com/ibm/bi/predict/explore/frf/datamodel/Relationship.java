/*
 * Immutable pair of a referenced table id and a join cardinality, compared by value.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

import java.util.Objects;

/**
 * Encodes the table that is referred to in a join and the cardinality of the join
 */
public class Relationship {
    private final String id;
    private final Cardinality cardinality;

    public Relationship(String id, Cardinality cardinality) {
        this.id = id;
        this.cardinality = cardinality;
    }

    public String id(){
        return id;
    }

    public Cardinality cardinality(){
        return cardinality;
    }

    /**
     * Equal only when both id and cardinality match, so one table with two cardinalities gives two
     * distinct relationships; hashCode uses the same two fields.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (! (o instanceof Relationship)) return false;
        Relationship otherRelationship = (Relationship) o;
        return otherRelationship.id.equals(this.id) && otherRelationship.cardinality.equals(this.cardinality);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, cardinality);
    }
}
