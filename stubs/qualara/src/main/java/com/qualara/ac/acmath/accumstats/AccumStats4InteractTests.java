/*
 * Stand-in for the com.qualara statistics library (not on any registry): an accumulator that takes
 * data rows one at a time and then tests the association of factors with a target.
 * Only the members the prediction code calls.
 */
package com.qualara.ac.acmath.accumstats;

import java.io.Serializable;

public interface AccumStats4InteractTests extends Serializable {

    /**
     * Adds one data row.
     *
     * @param row      the row's values, indexed by field
     * @param validate whether to check the row's values first and skip the row if they are not usable
     * @return true if the row was used
     */
    boolean update(double[] row, boolean validate);

    /**
     * Computes the test from the rows added so far.
     *
     * @return the p-value
     */
    double computeStatistics();

    double getPValue();

    /** A goodness-of-fit measure of the model (adjusted R-squared for a continuous target). */
    double getFitMeasure();

    /** The accuracy of the model. */
    double getAccuracy();
}
