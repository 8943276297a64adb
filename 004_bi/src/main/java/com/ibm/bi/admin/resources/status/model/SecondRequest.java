/*
 * Pairs an untyped request map with a tracking string; the accessors store and return them
 * unchanged.
 */
package com.ibm.bi.admin.resources.status.model;

import java.util.Map;

public class SecondRequest {

    private Map primaryRequest;
    private String tracking;
    
    public Map getPrimaryRequest() {
        return primaryRequest;
    }
    public void setPrimaryRequest(Map primaryRequest) {
        this.primaryRequest = primaryRequest;
    }
    public String getTracking() {
        return tracking;
    }
    public void setTracking(String tracking) {
        this.tracking = tracking;
    }
    
}
