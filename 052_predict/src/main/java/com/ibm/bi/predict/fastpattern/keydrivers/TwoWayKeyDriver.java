package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats;
import com.ibm.bi.predict.fastpattern.result.InputField;
import com.ibm.bi.predict.fastpattern.util.KeyDriverType;

import java.util.List;
import java.util.Objects;

/**
 * A KeyDriver with two factors (one way) for a target field
 *
 */
public class TwoWayKeyDriver extends KeyDriver {

	/**
	 * factor1 and factor2 are the two one-way drivers whose pairing this driver measures. toString
	 * dereferences both, so neither may be null.
	 */
	private OneWayKeyDriver factor1;
	private OneWayKeyDriver factor2;
    private SummaryStats summaryStats;

   /**
     * Instantiate this TwoWayKeyDriver
     *
     * @param id The id
     * @param summaryStats   The fit for the two way factors
     * @param inputFields  The two way factor fields
     * @param targetId The target field id
     * @param oneway1     The one way factor 1
     * @param oneway2     The one way factor 2
     * @param context The application context
     */
    public TwoWayKeyDriver(String id, SummaryStats summaryStats, List<InputField> inputFields, String targetId,
        OneWayKeyDriver oneway1, OneWayKeyDriver oneway2, FastPatternContext context) {

        // Passes null target categories, so the TargetField is built without categories for odds
        // ratios.
        this(id, summaryStats, inputFields, targetId, null, oneway1, oneway2, context);
    }

    /**
     * Instantiate this TwoWayKeyDriver
     *
     * @param id The id
     * @param summaryStats   The fit for the two way factors
     * @param inputFields  The two way factor fields
     * @param targetId The target field id
     * @param targetCategories   The target categories to use for odds ratios
     * @param oneway1     The one way factor 1
     * @param oneway2     The one way factor 2
     * @param context The application context
     */
    public TwoWayKeyDriver(String id, SummaryStats summaryStats, List<InputField> inputFields, String targetId,
        String[] targetCategories, OneWayKeyDriver oneway1, OneWayKeyDriver oneway2, FastPatternContext context) {

        // The target field pairs the target id with the categories used for odds ratios.
        super(id, inputFields, new TargetField(targetId, targetCategories), context);
        this.summaryStats = summaryStats;
        this.factor1 = oneway1;
        this.factor2 = oneway2;
    }

    public KeyDriverType getType() {
        return KeyDriverType.TWO_WAY;
    }

	public OneWayKeyDriver getFactor1() {
		return factor1;
	}

	public OneWayKeyDriver getFactor2() {
		return factor2;
	}

    /**
     * Every fit statistic reads through to summaryStats, so it must be set before any of these
     * getters is called.
     */
    public double getPValue() {
    	return summaryStats.getPValue();
	}

	public double getAdjustedRSquared() {
		return summaryStats.getAdjustedRSquared();
	}

    public double getClassificationAccuracy() {
    	return summaryStats.getClassificationAccuracy();
	}

	public double getSimpleClassificationAccuracy() {
		return summaryStats.getSimpleClassificationAccuracy();
	}

	public double getAccuracy() {
		return summaryStats.getAccuracy();
	}

    public SummaryStats getStats() {
    	return summaryStats;
    }

	@Override
	public String toString() {
		return "\n Two-Way: ID: " + this.id + " - " + summaryStats.toString() + ", Factor 1: " + factor1.getStats()
				.toString() + ", Factor 2: " + factor2.getStats().toString();
	}

	@Override
	public boolean equals(Object o) {
		// Equality follows ordering: any KeyDriver that compareTo ranks equal counts as equal, not
		// only another TwoWayKeyDriver.
		return (o instanceof KeyDriver) && (compareTo((KeyDriver)o) == 0);

	}

	@Override
	public int hashCode() {
		// The hash uses only the id and the accuracy.
		return Objects.hash(id, getAccuracy());
	}

}
