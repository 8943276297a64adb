/*
 * Identifies a column by the base identifier and label plus a non-negative position in the column
 * list, and includes that position in equality, hashing and toString.
 */
package com.ibm.bi.predict.source;

import com.ibm.bi.predict.exceptions.BadParametersException;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Represents a unique identifier of a column in a data file.
 * This is an immutable class.
 */
public class ColumnIdentifier extends LabeledIdentifier {
    public static ColumnIdentifier make(final String id,
                                        final String label,
                                        final int index) {
        return new ColumnIdentifier(id, label, index);
    }

    private final int index;

    public ColumnIdentifier(final Object id, final String label, final int index) {
        super(id, label);
        this.index = index;
        // A negative index throws, so no instance with a negative index is ever returned even
        // though the field is assigned first.
        if (index < 0) {
            throw new BadParametersException("Column index must be >= 0");
        }
    }

    public int index() {
        return index;
    }

    @Override
    public String toString() {
        // Appends the position after an at-sign, e.g. the base text followed by "@3".
        return super.toString() + '@' + index;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ColumnIdentifier)) {
            return false;
        }
        final ColumnIdentifier other = (ColumnIdentifier) obj;
        // Equal base identifiers with different positions are different columns.
        return super.equals(obj)
                && new EqualsBuilder()
                .append(index, other.index)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), index);
    }
}
