package com.ibm.bi.predict.explore.relationship;

import com.ibm.bi.predict.explore.result.RelationshipStrength;

/**
 * The pair is stored in a canonical orientation, so building it from (a, b) or from (b, a) gives
 * the same a and b.
 */
public class RelationshipStrengthIntermediate implements Comparable<RelationshipStrengthIntermediate> {

    private final String a; // Group Identifier
    private final int[] aSort;  // Which fields are included and their order within that group.
    private final String b;  // Group Identifier
    private final int[] bSort; // Which fields are included and their order within that group.
    // Summary value of the association strength between the two groups.
    private final double strength;
    // The target field to use to represent this group.
    private final String fieldA;
    // The target field to use to represent this group.
    private final String fieldB;
    // Prioritize values with the score field in them.
    private final boolean containsTarget;

    protected RelationshipStrengthIntermediate(String a, int[] aSort, String fieldA, String b, int[] bSort, String fieldB, double strength) {
        // The side whose sort array compares lower becomes a. For example, aSort [3, 5] and bSort
        // [1] are swapped, since [1] < [3, 5]. Equal arrays also take the swap branch.
        if (compareArrays(aSort, bSort) < 0) {
            this.a = a;
            this.aSort = aSort;
            this.fieldA = fieldA;
            this.b = b;
            this.bSort = bSort;
            this.fieldB = fieldB;
        }
        else {
            // Switch A & B.
            this.a = b;
            this.aSort = bSort;
            this.fieldA = fieldB;
            this.b = a;
            this.bSort = aSort;
            this.fieldB = fieldA;
        }
        this.strength = strength;
        // Field index 0 is the target. Only the first element of each array is checked, and both
        // arrays must be non-empty or an ArrayIndexOutOfBoundsException is thrown.
        this.containsTarget = this.aSort[0] == 0 || this.bSort[0] == 0;
    }

    protected RelationshipStrength toRelationshipStrength() {
        return new RelationshipStrength(this.a, this.b, this.strength, this.fieldA, this.fieldB);
    }

    protected double getStrength() {
        return this.strength;
    }

    /**
     * Sort order amount the relationship strengths.  Will prioritize relationships that contain
     * the score (ie field index 0) field first.  Then use strength.  Then use indexes.
     */
    protected static int sortPrioritizingTarget(RelationshipStrengthIntermediate a, RelationshipStrengthIntermediate b) {
        // A pair that contains the target is ordered before any pair without it, regardless of
        // strength.
        if (a.containsTarget && !b.containsTarget) {
            return -1;
        }
        else if (!a.containsTarget && b.containsTarget) {
            return 1;
        }
        return a.compareTo(b);
    }

    @Override
    public int compareTo(RelationshipStrengthIntermediate o) {
        // Sort by the strength first, then the field a indexes, then the field b indexes.
        int c;
        // Comparing o to this gives descending strength, so 0.9 sorts before 0.4.
        c = Double.compare(o.strength, this.strength);
        if (c != 0) {
            return c;
        }
        c = compareArrays(this.aSort, o.aSort);
        if (c != 0) {
            return c;
        }
        return compareArrays(this.bSort, o.bSort);
    }

    /**
     * Lexigraphical order of the array values.
     * @param a
     * @param b
     * @return
     */
    protected static int compareArrays(int[] a, int[] b) {
        // Only the shorter array's length is compared element by element.
        int l = a.length < b.length ?
                a.length :
                b.length;
        for (int i=0; i<l; i++) {
            int c = Integer.compare(a[i], b[i]);
            if (c != 0) {
                return c;
            }
        }
        // c == 0.  Determine which contains more values.
        return Integer.compare(a.length, b.length);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RelationshipStrengthIntermediate)) {
            return false;
        }
        RelationshipStrengthIntermediate other = (RelationshipStrengthIntermediate) o;
        // Equality uses only a, b and strength; the sort arrays and field names are ignored.
        return this.a.equals(other.a) &&
               this.b.equals(other.b) &&
               Double.compare(this.strength, other.strength) == 0;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + a.hashCode();
        result = 31 * result + b.hashCode();
        // The hash is built from the same three values that equals compares.
        long strengthLong = Double.doubleToLongBits(strength);
        result = 31 * result + (int) (strengthLong ^ (strengthLong >> 32));
        return result;
    }

}
