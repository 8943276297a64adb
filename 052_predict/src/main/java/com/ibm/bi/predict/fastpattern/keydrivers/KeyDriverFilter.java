/*
 * Selects key drivers in list order, keeping those that pass a test until a cap is reached;
 * subclasses define the continuous test and may tighten the categorical one, which checks only the
 * p-value.
 */
package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.fastpattern.FastPatternContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public abstract class KeyDriverFilter {

    /**
     * Defaults: a p-value limit of 0.05 and a cap of 20.
     */
    protected final double maxPValue;
    protected final int maxDrivers;

    protected KeyDriverFilter(FastPatternContext context) {
        maxPValue = context.getDouble("fpd.config.pValueForTests", 0.05);
        maxDrivers = context.getInt("fpd.config.maxKeyDriversToReturn", 20);
    }

    public final List<KeyDriver> filterCategorical(List<? extends KeyDriver> drivers) {
        return filter(drivers, this::filterCategorical);
    }

    protected boolean filterCategorical(KeyDriver driver) {
        return pValueFilter(driver);
    }

    public final List<KeyDriver> filterContinuous(List<? extends KeyDriver> drivers) {
        return filter(drivers, this::filterContinuous);
    }

    protected abstract boolean filterContinuous(KeyDriver driver);

    private final List<KeyDriver> filter(List<? extends KeyDriver> drivers, Predicate<KeyDriver> predicate) {
        List<KeyDriver> result = new ArrayList<>();
        // Stops once maxDrivers drivers pass, so the input should come best first; of 25 passing
        // drivers under the default cap of 20, only the first 20 are kept.
        for (Iterator<? extends KeyDriver> it = drivers.iterator(); it.hasNext() && result.size() < maxDrivers;) {
            KeyDriver d = it.next();
            if (predicate.test(d)) {
                result.add(d);
            }
        }
        return result;
    }

    protected final boolean pValueFilter(KeyDriver d) {
        // Strict: with the default limit, a p-value of exactly 0.05 fails.
        return d.getPValue() < maxPValue;
    }

}
