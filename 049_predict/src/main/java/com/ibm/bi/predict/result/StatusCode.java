package com.ibm.bi.predict.result;

/**
 * Enumerated list of status codes
 */
public enum StatusCode {
    /**
     * Declaration order sets ordinal and compareTo results.
     */
    SUCCESS,
    PARTIAL_SUCCESS,
    FAILURE,
}
