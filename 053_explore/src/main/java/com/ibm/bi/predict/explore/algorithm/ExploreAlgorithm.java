package com.ibm.bi.predict.explore.algorithm;

import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.explore.ExploreContext;
import com.ibm.bi.predict.result.ExecutionResult;

/**
 * Abstract java implementation of an explore algorithm
 *
 * @param <T> the type of the algorithm result
 */
public abstract class ExploreAlgorithm<T extends ExecutionResult<?>> {

    /**
     * Shared with subclasses. The constructor stores the reference as given, so a null context
     * only shows up where a subclass uses it.
     */
    protected ExploreContext context;
    /**
     * Constructor
     *
     * @param context explore algorithm context
     */
    protected ExploreAlgorithm(ExploreContext context) {
        this.context = context;
    }

    /**
     * Prepare the results for the algorithm
     *
     * @param dataPrep the data preparation for the algorithm
     * @return the algorithm result
     */
    public abstract T prepareResults(DataPrep dataPrep);
}
