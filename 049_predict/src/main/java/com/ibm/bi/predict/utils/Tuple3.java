/*
 * An immutable triple of possibly null values, with the same field-by-field equality, hashing and
 * text form as Tuple, one field longer.
 */
package com.ibm.bi.predict.utils;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Tuple3<S1, S2, S3> {

    public final S1 _1;
    public final S2 _2;
    public final S3 _3;

    public Tuple3(S1 _1, S2 _2, S3 _3) {
        super();
        this._1 = _1;
        this._2 = _2;
        this._3 = _3;
    }

    /**
     * Fields may be null.
     */
    public static <S1, S2, S3> Tuple3<S1, S2, S3> of(S1 _1, S2 _2, S3 _3) {
        return new Tuple3<>(_1, _2, _3);
    }

    @Override
    public String toString() {
        // Objects.toString prints null fields as "null", so Tuple3.of(1, null, 2) reads "<1, null,
        // 2>".
        return String.format("<%s, %s, %s>", Objects.toString(_1), Objects.toString(_2), Objects.toString(_3));
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(_1).append(_2).append(_3).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Tuple3)) {
            return false;
        }
        Tuple3<?, ?, ?> other = Tuple3.class.cast(obj);
        // EqualsBuilder compares each field with equals, counts two nulls as equal and compares
        // arrays element by element.
        return new EqualsBuilder().append(_1, other._1).append(_2, other._2).append(_3, other._3).isEquals();
    }

}
