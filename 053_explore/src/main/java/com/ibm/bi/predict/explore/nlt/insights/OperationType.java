/*
 * Value type pairing a non-null Base kind with an optional aggregation, with constants for sum,
 * average and count aggregations and for unique. equals and hashCode use both parts, so a newly
 * built instance equals the matching constant.
 */
package com.ibm.bi.predict.explore.nlt.insights;

import com.ibm.bi.predict.dataaccess.types.AggregationType;

public class OperationType {
	public static final OperationType AGGREGATION_SUM = new OperationType(Base.aggregation, AggregationType.SUM);
	public static final OperationType AGGREGATION_AVERAGE = new OperationType(Base.aggregation, AggregationType.AVERAGE);
	public static final OperationType AGGREGATION_COUNT = new OperationType(Base.aggregation, AggregationType.COUNT);

	public static final OperationType UNIQUE = new OperationType(Base.unique, null);
	public enum Base {aggregation, range, unique};

	private final OperationType.Base base;
	private final AggregationType aggregation;

	public OperationType(Base base, AggregationType aggregation) {
		this.base = base;
		this.aggregation = aggregation;
		if (base == null) {
			throw new IllegalArgumentException("Base must not be null");
		}
	}

	public Base base() {
		return base;
	}

	public AggregationType aggregation() {
		return aggregation;
	}

	public boolean isAggregation() {
		return base == Base.aggregation;
	}

	public boolean isUnique() {
		return base == Base.unique;
	}

	public boolean comparableBases(OperationType other) {
		// Unique is never comparable, not even with itself, which keeps unique semantics out of
		// every subsumption.
		return this.base == other.base && base != Base.unique;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		OperationType that = (OperationType) o;

		return base == that.base && aggregation == that.aggregation;
	}

	@Override
	public int hashCode() {
		// A null aggregation contributes 0 to the hash.
		return 31 * base.hashCode() + (aggregation != null ? aggregation.hashCode() : 0);
	}

	@Override
	public String toString() {
		// Yields text such as "aggregation-SUM" or "unique".
		return base + (aggregation == null ? "" : "-" + aggregation);
	}
}
