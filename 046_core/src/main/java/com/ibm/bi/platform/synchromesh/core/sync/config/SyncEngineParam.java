package com.ibm.bi.platform.synchromesh.core.sync.config;

import com.ibm.json.java.JSONObject;

/**
 * 
 * Sync Engine URL Parameter Definition.
 * 
 */
public class SyncEngineParam extends JSONObject {
    
    private static final long serialVersionUID = 8346758810986385874L;
    
    private static final String KEY = "key";
    private static final String PATTERN = "pattern";
    private static final String VALUE = "value";
    private static final String VARIABLE = "variable";
    
    protected SyncEngineParam() {}
    
    protected SyncEngineParam(JSONObject json) {
        if (json != null) {
            this.putAll(json);
        }
    }
    
    /**
     * 
     * @return a key from the parameter
     */
    public String getKey() {
        return (String) this.get(KEY);
    }
    
    /**
     * 
     * @return pattern to replace the variable
     */
    public String getPattern() {
        return (String) this.get(PATTERN);
    }
    
    /**
     * 
     * @return literal value of the parameter
     */
    public String getValue() {
        return (String) this.get(VALUE);
    }
    
    /**
     * Name of a request environment parameter used when no value is set.
     * 
     * @return the variable name
     */
    public String getVariable() {
        return (String) this.get(VARIABLE);
    }
}
