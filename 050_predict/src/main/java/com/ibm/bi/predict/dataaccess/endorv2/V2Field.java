/*
 * An immutable description of one field: its identifier, display label and aggregation type.
 * Equality, hashing and the string form all use these three members.
 */
package com.ibm.bi.predict.dataaccess.endorv2;

import com.ibm.bi.predict.dataaccess.types.AggregationType;

import java.util.Objects;

public class V2Field
{
    private final String id;
    private final String label;
    private final AggregationType aggregation;

    public V2Field(String id, String label, AggregationType aggregation) {
        this.id = id;
        this.label = label;
        this.aggregation = aggregation;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    public AggregationType aggregation() {
        return aggregation;
    }

    @Override
    public String toString()
    {
        return String.format("id: %s, label: %s, aggregation: %s", id, label, aggregation);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, label, aggregation);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof V2Field)) {
            return false;
        }

        V2Field other = (V2Field) obj;

        // Fields are equal only when id, label and aggregation all match; Objects.equals treats
        // two null values as equal.
        return Objects.equals(aggregation, other.aggregation) && Objects.equals(id, other.id) && Objects.equals(label, other.label);
    }
}
