package com.ibm.bi.predict.explore.nlt.framework;

/**
 * Interface for those classes that can produce a request to be processed.
 * 
 */
public interface RequestProvider {

    /**
     * Returns a non-null request
     * 
     * @return the request
     */
    public Request getRequest();
}
