/*
 * Join path cost from a base table: hop count plus counts of one-to-many, many-to-one and
 * many-to-many joins, with isBetter ranking two costs.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

public class TableDistance {
    public static final TableDistance SAME_TABLE = new TableDistance(0,0, 0,0);
    private final int separation;
	private final int oneToManyCount; 
	private final int manyToOneCount;
    private final int manyToManyCount;

    /**
     * Fewer combined many-to-many and one-to-many joins wins first, then fewer many-to-one, then
     * fewer hops, so (hops 3, n:1 2) beats (hops 1, 1:n 1); null a never wins, non-null a beats
     * null b.
     */
    public static boolean isBetter(final TableDistance a, final TableDistance b) {
        if (a == null) return false;
        if (b == null) return true;
		int d = a.manyToManyCount + a.oneToManyCount - (b.manyToManyCount + b.oneToManyCount);
		if (d != 0) return d < 0;
		d = a.manyToOneCount - b.manyToOneCount;
		if (d != 0) return d < 0;
		return a.separation < b.separation;
	}

	/**
	 * Extends the reached table's cost by one hop of the given cardinality, or null if that table
	 * is unreached; ONE_TO_ONE adds only the hop.
	 */
	static TableDistance makeForRelationship(final TableCharacteristics relatedTable, final Cardinality cardinality) {
	    if (relatedTable.joinInfo() == null) return null;

		int oneToManyCount = relatedTable.oneToManyCount();
		int manyToOneCount = relatedTable.manyToOneCount();
		int manyToManyCount = relatedTable.manyToManyCount();

		if (cardinality == Cardinality.ONE_TO_MANY) {
			 oneToManyCount += 1;
			 // A one-to-many after an earlier many-to-one also counts as many-to-many, so counts
			 // (0,1,0) become (1,1,1).
			 if (manyToOneCount > 0) manyToManyCount += 1;
		} else if (cardinality == Cardinality.MANY_TO_ONE) {
			manyToOneCount += 1;
		} else if (cardinality == Cardinality.MANY_TO_MANY) {
			manyToManyCount += 1;
		}
		return new TableDistance(relatedTable.separation() + 1,oneToManyCount,manyToOneCount,manyToManyCount);
	}

	public TableDistance(int separation, int oneToManyCount, int manyToOneCount, int manyToManyCount) {

		this.separation = separation;
		this.oneToManyCount = oneToManyCount;
		this.manyToOneCount = manyToOneCount;
        this.manyToManyCount = manyToManyCount;
	}

	public int separation() {
		return separation;
	}

	public int oneToManyCount() {
		return oneToManyCount;
	}

	public int manyToOneCount() {
		return manyToOneCount;
	}

    public int manyToManyCount() {
        return manyToManyCount;
    }
}
