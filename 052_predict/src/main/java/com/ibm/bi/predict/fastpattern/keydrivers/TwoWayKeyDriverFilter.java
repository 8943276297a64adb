package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.fastpattern.FastPatternContext;

/**
 * Check the quality and usability of a two-way key driver
 *
 */
class TwoWayKeyDriverFilter extends KeyDriverFilter {

	final double minimumAdjustedR2;
	final double minimumImprovement;
	
	/**
	 * Instantiate a two way key driver filter
	 * @param context the config supplying the thresholds
	 */
	TwoWayKeyDriverFilter(FastPatternContext context) {
		super(context);
		// Both thresholds come from the context, with 0.1 as the default.
		this.minimumAdjustedR2 = context.getDouble("fpd.config.minimumAdjustedRSquared", 0.1);
		this.minimumImprovement = context.getDouble("fpd.config.improvementThreshold", 0.1);
	}
	
	/**
	 * @param driver the driver to filter
	 * @return true if the driver passes, false otherwise.
	 */
	@Override
	protected boolean filterCategorical(KeyDriver driver) {
        // For a categorical target, accuracy takes the place of R-squared in the same improvement
        // test, and the p-value check must also pass.
        TwoWayKeyDriver twoway = (TwoWayKeyDriver) driver;
		return pValueFilter(twoway) && filterByRSquared(twoway.getAccuracy(), twoway.getFactor1().getStats()
                .getAccuracy(), twoway.getFactor2().getStats().getAccuracy());
	}

	/**
	 * @param driver the driver to filter
	 * @return true if the driver passes, false otherwise.
	 */
	@Override
	protected boolean filterContinuous(KeyDriver driver) {
        TwoWayKeyDriver twoway = (TwoWayKeyDriver) driver;
		// A continuous target skips the p-value check and compares adjusted R-squared only.
		return filterByRSquared(twoway.getAdjustedRSquared(), twoway
                .getFactor1().getStats().getAdjustedRSquared(), twoway
                .getFactor2().getStats().getAdjustedRSquared());
	}

	/**
	 * This two way driver improves on each of the one way drivers by a given percentage.
	 *
     * @param twoWayRSquared The r-squared for the two way fit.
     * @param oneWayRSquared1 The r-squared for one way factor 1.
     * @param oneWayRSquared2 The r-squared for one way factor 2.
	 * @return true if the driver passes, false otherwise.
     */
    private boolean filterByRSquared(double twoWayRSquared, double oneWayRSquared1, double oneWayRSquared2) {
        // Both comparisons are strict, so a value exactly equal to the floor or to the improvement
        // threshold fails.
        return twoWayRSquared > minimumAdjustedR2
            && twoWayRSquared > improvedAdjustedRSquare(oneWayRSquared1, oneWayRSquared2);
    }

    /**
	 * @return the threshold to beat
	 */
	private double improvedAdjustedRSquare(double oneWayRSquared1, double oneWayRSquared2) {
        double improvedAdjRFactorOne = computeImprovementThresholdAdjR(oneWayRSquared1);
        double improvedAdjRFactorTwo = computeImprovementThresholdAdjR(oneWayRSquared2);
		// The stronger of the two one-way factors sets the bar the pair has to beat.
		return Math.max(improvedAdjRFactorOne, improvedAdjRFactorTwo);
	}

    /**
     * @param currentAdjR the current adjustedRSquare
     * @return the threshold to beat given a particular percent improvement (e.g. 10%).
     */
	private double computeImprovementThresholdAdjR(double currentAdjR) {
		// Closes a fraction of the remaining gap to 1. With an improvement of 0.1 and a one-way
		// value of 0.6, the threshold is 0.6 + 0.1 × 0.4 = 0.64.
		return currentAdjR + (minimumImprovement * (1 - currentAdjR));
	}

}
