package com.ibm.bi.predict.algorithms.forecasting.es;

/**
 * Encapsulates the force period setting and time cycle detection.
 * <p>One of two
 * <ul>
 *   <li><strong>Defined period:</strong> The period is explicitly given by the user.</li>
 *   <li><strong>Detect periods:</strong> The algorithm detects period lengths.</li>
 * </ul>
 * If the user did not explicitly specify any period information, then the periods are
 * detected from the time-dimension specification. The time-dimension provides
 * informational about the time cycles. A likely periodic length can e.g. be derived
 * from the number of days in a year used within the time-dimension.</p>
 */
public class PeriodSelection {
	/**
	 * Null means not given. The factories set at most one of the two fields, and unknown() leaves
	 * both null.
	 */
	private final Integer definedPeriod;
	private final Integer timeCycleLength;

	/**
	 * Creates a period selection with a known period length. 
	 */
	public static PeriodSelection knownPeriod(int definedPeriod) {
		// Boxed so that null stays free to mean that no period was given.
		return new PeriodSelection(Integer.valueOf(definedPeriod), null);
	}
	
	/**
	 * Creates a period selection with a known time cycle length. 
	 */
	public static PeriodSelection knownTimeCycle(int timeCycleLength) {
		return new PeriodSelection(null, Integer.valueOf(timeCycleLength));
	}
	
	/**
	 * Creates a period selection where the algorithm must detect the time cycle length. 
	 */
	public static PeriodSelection unknown() {
		return new PeriodSelection(null, null);
	}
	
	/**
	 * Private so that instances only come from the three factories, which keep the at-most-one-set
	 * rule.
	 */
	private PeriodSelection(Integer definedPeriod, Integer timeCycleLength) {
		this.definedPeriod = definedPeriod;
		this.timeCycleLength  = timeCycleLength;
	}

	/**
	 * @return {@code true} if a defined period was given; {@code false} otherwise.
	 */
	public boolean hasDefinedPeriod() {
		return definedPeriod != null;
	}

	/**
	 * @return the defined period; may be {@code null}.
	 * @see #hasDefinedPeriod()
	 */
	public Integer definedPeriod() {
		// Returns null unless hasDefinedPeriod() is true; unboxing it to an int without that check
		// throws NullPointerException.
		return definedPeriod;
	}

	/**
	 * @return {@code true} if a time cycle length was given; {@code false} otherwise.
	 */
	public boolean hasDefinedTimeCycle() {
		return timeCycleLength != null;
	}

	/**
	 * @return the defined time cycle length; may be {@code null}.
	 * @see #hasDefinedTimeCycle()
	 */
	public Integer timeCycleLength() {
		return timeCycleLength;
	}
}
