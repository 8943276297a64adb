/*
 * An immutable four-value tuple with public final fields, built by the constructor or by of.
 * Equality and hash code are both computed field by field with commons-lang builders, so they stay
 * consistent and accept null fields.
 */
package com.ibm.bi.predict.utils;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Tuple4<S1, S2, S3, S4> {

    public final S1 _1;
    public final S2 _2;
    public final S3 _3;
    public final S4 _4;

    public Tuple4(S1 _1, S2 _2, S3 _3, S4 _4) {
        super();
        this._1 = _1;
        this._2 = _2;
        this._3 = _3;
        this._4 = _4;
    }

    public static <S1, S2, S3, S4> Tuple4<S1, S2, S3, S4> of(S1 _1, S2 _2, S3 _3, S4 _4) {
        return new Tuple4<>(_1, _2, _3, _4);
    }

    @Override
    public String toString() {
        return String.format("<%s, %s, %s, %s>", Objects.toString(_1), Objects.toString(_2), Objects.toString(_3), Objects.toString(_4));
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(_1).append(_2).append(_3).append(_4).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null, and type arguments are not checked, so equal
        // values make equal tuples whatever their declared types.
        if (!(obj instanceof Tuple4)) {
            return false;
        }
        Tuple4<?, ?, ?, ?> other = Tuple4.class.cast(obj);
        return new EqualsBuilder().append(_1, other._1).append(_2, other._2).append(_3, other._3).append(_4, other._4).isEquals();

    }

}
