/*
 * True only between successful initialization and termination of SearchService.
 */
package com.ibm.bi.search;

public class SearchStatus {
    
    public boolean isInitialized() {
        SearchService.State serviceState = SearchService.getState();
        return serviceState == SearchService.State.INITIALIZED;
    }
    
}
