/*
 * Immutable pairing of an expected performance class with the confidence behind it, giving
 * ordering, equality and a compact text form.
 */
package com.ibm.bi.predict.explore.frf.performance;

import com.ibm.bi.predict.explore.frf.framework.ExpectedQueryPerformance;
import com.ibm.bi.predict.math.NumericUtils;

public class PerformancePrediction implements Comparable<PerformancePrediction> {
	public static final PerformancePrediction UNKNOWN = new PerformancePrediction(ExpectedQueryPerformance.UNKNOWN, 0.0);
	public static final PerformancePrediction KNOWN_FAST = new PerformancePrediction(ExpectedQueryPerformance.FAST, 1.0);
	private final ExpectedQueryPerformance type;
	private final double confidence;

	public PerformancePrediction(ExpectedQueryPerformance type, double confidence) {
		this.type = type;
		this.confidence = confidence;
	}

	@Override
	public int compareTo(PerformancePrediction o) {
		// Orders by the enum's declaration order first, then by descending confidence, so FAST at
		// 0.9 sorts ahead of FAST at 0.7.
		final int d = type.compareTo(o.type);
		return d != 0 ? d : Double.compare(o.confidence, confidence);
	}

	@Override
	public int hashCode() {
		// Folds the 64 confidence bits into an int the way Double.hashCode does, then mixes in the
		// type's hash.
		long temp = Double.doubleToLongBits(confidence);
		return 31 * type.hashCode() + (int) (temp ^ (temp >>> 32));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		PerformancePrediction that = (PerformancePrediction) o;
		return type == that.type && NumericUtils.equals(that.confidence, confidence);
	}

	public ExpectedQueryPerformance type() {
		return type;
	}

	public double confidence() {
		return confidence;
	}

	@Override
	public String toString() {
		// Confidence is rounded to two decimals, so 0.853 prints as 0.85 inside the angle
		// brackets.
		return String.format("<%s-%1.2f>", type.toString(), confidence);
	}
}
