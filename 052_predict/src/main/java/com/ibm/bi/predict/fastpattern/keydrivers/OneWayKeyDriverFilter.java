/*
 * Adds a minimum fit, default 0.1, to the p-value test for one-way drivers.
 */
package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.fastpattern.FastPatternContext;

/**
 * Used to filter one-way key drivers.
 */
class OneWayKeyDriverFilter extends KeyDriverFilter {

    final double minimumAdjustedR2;

    OneWayKeyDriverFilter(FastPatternContext context) {
        super(context);
        this.minimumAdjustedR2 = context.getDouble("fpd.config.minimumAdjustedRSquared", 0.1);
    }

    @Override
    protected boolean filterCategorical(KeyDriver driver) {
        return pValueFilter(driver) && driver.getAccuracy() > minimumAdjustedR2;
    }

    @Override
    protected boolean filterContinuous(KeyDriver driver) {
        // Reads adjusted R² from the stats, so every driver passed must be a OneWayKeyDriver; a
        // value of exactly 0.1 fails by default.
        return pValueFilter(driver) && ((OneWayKeyDriver) driver).getStats().getAdjustedRSquared() > minimumAdjustedR2;
    }

}
