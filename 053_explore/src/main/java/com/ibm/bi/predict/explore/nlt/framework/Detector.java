package com.ibm.bi.predict.explore.nlt.framework;

import java.util.List;

/**
 * Detects operations of a request.
 *
 * @param <T> Kind of operation that is produced
 */
@FunctionalInterface
public interface Detector<T>  {

    /**
     * Detect one or more operations.
     *   
     * @param request the incoming request to analyze
     * @return the detected operations
     */
    public List<Operation<T>> detectOperation(Request request);
}
