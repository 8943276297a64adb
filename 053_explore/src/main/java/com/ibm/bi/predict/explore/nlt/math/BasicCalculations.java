package com.ibm.bi.predict.explore.nlt.math;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;

/**
 * Basic column calculations, like average or median, are all implemented through this functional interface
 */
@FunctionalInterface
public interface BasicCalculations {
    
    /**
     * Compute a value over one or more data series
     * @param accessProvider The data access provider
     * @param index The column index
     * @return The calculated value in double format
     */
    double compute(DataAccessProvider accessProvider, Integer index);
}
