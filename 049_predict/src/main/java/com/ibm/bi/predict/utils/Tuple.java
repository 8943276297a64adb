/*
 * An immutable pair of possibly null values, with field-by-field equality and hashing and a "<a,
 * b>" text form.
 */
package com.ibm.bi.predict.utils;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Tuple<S1, S2> {

    public final S1 _1;
    public final S2 _2;

    public Tuple(S1 _1, S2 _2) {
        super();
        this._1 = _1;
        this._2 = _2;
    }

    /**
     * Fields may be null.
     */
    public static <S1, S2> Tuple<S1, S2> of(S1 _1, S2 _2) {
        return new Tuple<>(_1, _2);
    }

    @Override
    public String toString() {
        return String.format("<%s, %s>", Objects.toString(_1), Objects.toString(_2));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal tuples hash alike.
        return new HashCodeBuilder().append(_1).append(_2).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof and gives false; any other Tuple is compared by its
        // fields, whatever its type arguments.
        if (!(obj instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = Tuple.class.cast(obj);
        return new EqualsBuilder().append(_1, other._1).append(_2, other._2).isEquals();
    }

}
