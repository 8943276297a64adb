/*
 * Join cardinalities with helpers to parse them from text, pick the preferred of two, and view one
 * from the other side of a join; TableCharacteristics uses better and reverse when linking tables.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

public enum Cardinality {
    ONE_TO_ONE,
    ONE_TO_MANY,
    MANY_TO_ONE,
    MANY_TO_MANY;

    /**
     * Joins the two sides upper-cased, so "one" and "many" give ONE_TO_MANY; a combination with no
     * matching constant makes the enum valueOf throw IllegalArgumentException.
     */
    public static Cardinality valueOf(String card1, String card2) {
        return valueOf(card1.toUpperCase() + "_TO_" + card2.toUpperCase());
    }

    public static Cardinality joinGraphValueOf(String cardinality) {
        switch (cardinality) {
            case "1:1":
                return ONE_TO_ONE;
            case "1:N":
                return ONE_TO_MANY;
            case "N:1":
                return MANY_TO_ONE;
            // Any text other than the three listed forms also falls through to MANY_TO_MANY.
            case "N:N":
            default:
                return MANY_TO_MANY;
        }
    }

    /**
     * Preference order is ONE_TO_ONE, MANY_TO_ONE, ONE_TO_MANY, MANY_TO_MANY; a null side yields
     * the other, so two nulls give null.
     */
    public static Cardinality better(Cardinality cardinality1, Cardinality cardinality2) {
        if (cardinality1 == null) return cardinality2;
        if (cardinality2 == null) return cardinality1;

        if (cardinality1 == ONE_TO_ONE || cardinality2 == ONE_TO_ONE) return ONE_TO_ONE;
        if (cardinality1 == MANY_TO_ONE || cardinality2 == MANY_TO_ONE) return MANY_TO_ONE;
        if (cardinality1 == ONE_TO_MANY || cardinality2 == ONE_TO_MANY) return ONE_TO_MANY;
        return MANY_TO_MANY;
    }

    public static Cardinality reverse(Cardinality cardinality) {
        if (cardinality == null) return null;
        if (cardinality == ONE_TO_ONE) return ONE_TO_ONE;
        if (cardinality == MANY_TO_MANY) return MANY_TO_MANY;
        if (cardinality == MANY_TO_ONE) return ONE_TO_MANY;
        if (cardinality == ONE_TO_MANY) return MANY_TO_ONE;
        throw new IllegalArgumentException("Unknown cardinality: " + cardinality);
    }
}
