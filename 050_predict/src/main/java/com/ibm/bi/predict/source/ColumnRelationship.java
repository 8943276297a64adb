/*
 * Records a named, directed link from column A to column B. All three parts are required, and
 * equality, hashing and toString depend on all three with direction kept.
 */
package com.ibm.bi.predict.source;

import java.util.Objects;

/**
 * Predefined relationship between two columns.
 * Relationships have a direction, e.g. we normally refer to A operates on/causes/owns/is property of/equals B.
 */
public final class ColumnRelationship {
    private final ColumnIdentifier a;
    private final ColumnIdentifier b;
    private final String relationship;

    /**
     * Arguments come in reading order A, name, B, while the null checks run A, B, then the name.
     */
    public ColumnRelationship(final ColumnIdentifier a, final String relationship, final ColumnIdentifier b) {
        this.a = Objects.requireNonNull(a, "Left column identifier must not be null");
        this.b = Objects.requireNonNull(b, "Right column identifier must not be null");
        this.relationship = Objects.requireNonNull(relationship, "Relationship must not be null");
    }

    public ColumnIdentifier A() {
        return a;
    }

    public ColumnIdentifier B() {
        return b;
    }

    public String relationship() {
        return relationship;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ColumnRelationship)) return false;

        final ColumnRelationship that = (ColumnRelationship) o;

        // Direction matters: a link from x to y with some name is not equal to the same name from
        // y to x.
        return a.equals(that.a) && b.equals(that.b) && relationship.equals(that.relationship);

    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, relationship);
    }

    @Override
    public String toString() {
        // Prints A, the name and B separated by hyphens, e.g. the text of A, "-statistic:mean-",
        // then the text of B.
        return a.toString() + '-' + relationship + '-' + b.toString();
    }
}
