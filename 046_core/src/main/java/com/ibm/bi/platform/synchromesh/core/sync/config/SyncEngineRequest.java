package com.ibm.bi.platform.synchromesh.core.sync.config;

import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Sync engine context JSON object
 * 
 * Provides access to parameters to generate the URL and other metadata related to the request.
 * 
 */
public class SyncEngineRequest extends JSONObject {
   
    /**
     *  Sync Engine HTTP request
     */
    public static enum SyncEngineMethodType {
        
        DELETE("DELETE"),
        GET("GET"),
        POST("POST"),
        PUT("PUT");
        
        private final String value;
        
        private SyncEngineMethodType(String v) {
            this.value = v;
        }
        
        @Override
        public String toString() {
            return this.value;
        }
    }
    
    /**
     * Sync Handler on error definition
     */
    public static enum OnError {
        
        FAIL("FAIL"),
        RETRY("RETRY"),
        CONTINUE("CONTINUE");
        
        private final String value;
        
        private OnError(String v) {
            this.value = v;
        }
        
        @Override
        public String toString() {
            return this.value;
        }
    }
    
    /* Serial version UID for Serialization */
    private static final long serialVersionUID = 5932305676355431865L;
    
    private static final String ASYNC = "async";
    private static final String BODY = "body";
    private static final String METHOD = "method";
    private static final String ON_ERROR = "onError";
    private static final String ON_SUCCESS = "onSuccess";
    private static final String VALUE = "value";
    private static final String URL = "url";
    
    protected SyncEngineRequest() {}
    
    protected SyncEngineRequest(JSONObject json) {
        if (json != null) {
            this.putAll(json);
        }
    }
    
    /**
     * Execution is asynchronous.
     * 
     * @return true if request is asynchronous
     */
    public boolean getAsync() {
        // Only a JSON boolean true counts; a string "true" reads as false.
        Object value = this.get(ASYNC);
        return (value instanceof Boolean) ? (Boolean) value : false;
    }
    
    /**
     * 
     * @return The body value to send in the request
     */
    public String getBody() {
        // Only an object form { "value": "..." } yields a body; any other shape gives null, and
        // then the chained payload is sent.
        Object value = this.get(BODY);
        return (value instanceof JSONObject) ? (String) ((JSONObject) value).get(VALUE) : null;
    }
    
    /**
     * 
     * @return HTTP request method
     */
    public SyncEngineMethodType getMethod() {
        // Case-insensitive. A missing method means GET; an unknown name is logged and also becomes
        // GET.
        try {
            String value = (String) this.getOrDefault(METHOD, SyncEngineMethodType.GET.toString());
            return SyncEngineMethodType.valueOf(value.toUpperCase());
        }
        catch (Exception e) {
            LogAdapter.errorExceptionStack(this, e);
            return SyncEngineMethodType.GET;            
        }
    }
    
    /**
     * 
     * @return URL for the request
     */
    public SyncEngineURL getURL() {
        return new SyncEngineURL((JSONObject) this.get(URL));
    }

    /**
     * Return a list of methods to handler error responses
     * Default is FAIL if a response is not defined.
     * 
     * @return list of the engine error definitions.
     */
    public List<OnError> onError() {
        // A missing or empty list becomes [FAIL]. Unknown names are logged and mapped to FAIL, so
        // the length of the list is kept.
        List<OnError> result = new ArrayList<OnError>();
        JSONArray value = (JSONArray) get(ON_ERROR);
        if (value == null || value.isEmpty()) {
            result.add(OnError.FAIL);
        }
        else {
            for (Object o : value) {
                result.add(this.toOnError((String)o));
            }
        }
        return result;
    }
    
    private OnError toOnError(String value) {
        try {
            return OnError.valueOf(value.toUpperCase());
        }
        catch (Exception e) {
            LogAdapter.errorExceptionStack(this, e);
            return OnError.FAIL;
        }
    }
    
    /**
     * Check if a response is defined as successful in the configuration.
     * 
     * One or more response values can be verified using an array.
     * 
     * @param responseCode response code from the request
     * @return true - if a match is found, otherwise false
     */
    public boolean success(int responseCode) {
        // Boxed as Long because the JSON parser yields Long for integers; a value like 200.0 in
        // the array would never match.
        Long value = (long) responseCode;
        JSONArray onSuccess = (JSONArray) get(ON_SUCCESS);
        
        if (onSuccess == null) {
            return Response.Status.OK.getStatusCode() == responseCode;
        }
        else {
            for (Object o : onSuccess) {
                if (value.equals(o)) {
                    return true;
                }
            }
            return false;
        }
    }
}
