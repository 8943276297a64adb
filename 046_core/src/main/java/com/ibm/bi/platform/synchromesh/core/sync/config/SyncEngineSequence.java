package com.ibm.bi.platform.synchromesh.core.sync.config;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Sync Engine Sequence JSON Array of requests
 * 
 * Provides access to execute request within a sequence.
 * 
 */
public class SyncEngineSequence extends JSONArray {

    /* Serial version UID for Serialization */
    private static final long serialVersionUID = -8410244734473237944L;
    
    protected SyncEngineSequence() {}
    
    protected SyncEngineSequence(JSONArray json) {
        if (json != null) {
            this.addAll(json);
        }
    }
    
    @Override
    public SyncEngineRequest get(int index) {
        return new SyncEngineRequest((JSONObject) super.get(index));
    }
}
