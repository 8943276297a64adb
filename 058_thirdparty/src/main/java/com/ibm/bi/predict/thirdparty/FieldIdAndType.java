/*
 * Immutable value pairing a field id with its type string, created from strings or from a JSON
 * object. Equality and hashing use both parts, so instances work as map keys and set members.
 */
package com.ibm.bi.predict.thirdparty;

import java.util.Objects;

import org.apache.commons.json.JSONObject;

/**
 * A field of a data set named by its id, with its type ("continuous" or "categorical").
 */
public final class FieldIdAndType {

    private static final String CONTINUOUS = "continuous";

    private final String id;
    private final String type;

    private FieldIdAndType(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public static FieldIdAndType from(String id, String type) {
        return new FieldIdAndType(id, type);
    }

    /**
     * Reads {"id": ..., "type": ...}; an absent key gives null.
     */
    public static FieldIdAndType fromJson(JSONObject field) {
        // optString with a null default gives null for a missing key instead of throwing.
        return new FieldIdAndType(field.optString("id", null), field.optString("type", null));
    }

    public String id() {
        return id;
    }

    public String type() {
        return type;
    }

    public boolean isContinuous() {
        // The match ignores case, so "Continuous" counts as continuous. A null type gives false.
        return CONTINUOUS.equalsIgnoreCase(type);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FieldIdAndType)) {
            return false;
        }
        FieldIdAndType other = (FieldIdAndType) obj;
        // Here the type is compared case-sensitively, so "Continuous" and "continuous" are unequal
        // even though both are continuous.
        return Objects.equals(id, other.id) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    @Override
    public String toString() {
        // Worked example: id "Sales" with type "continuous" prints as "Sales:continuous".
        return id + ":" + type;
    }
}
