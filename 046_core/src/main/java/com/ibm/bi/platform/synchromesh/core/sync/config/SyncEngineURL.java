package com.ibm.bi.platform.synchromesh.core.sync.config;

import com.ibm.bi.platform.synchromesh.core.request.RequestEnvironment;
import com.ibm.bi.platform.synchromesh.core.rest.service.GenericService;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

/**
 * 
 * Sync Engine URL JSON object
 * 
 * Define the protocol, host, port, path and query parameter.
 * 
 */
public class SyncEngineURL extends JSONObject {
    
    private static final long serialVersionUID = 3716640035913071514L;
    
    private static final String SCHEME = "scheme";
    private static final String HOST = "host";
    private static final String PATH = "path";
    private static final String PORT = "port";
    private static final String PARAMS = "params";
    
    protected SyncEngineURL() {}
    
    protected SyncEngineURL(JSONObject json) {
        if (json != null) {
            this.putAll(json);
        }
    }
    
    /**
     * 
     * @return the scheme used in the URL
     */
    public String getScheme() {
        return (String) this.get(SCHEME);
    }
    
    /**
     * 
     * @return the host name used in the URL
     */
    public String getHost() {
        return (String) this.get(HOST);
    }
    
    /**
     * 
     * @return the path for the URL
     */
    public String getPath() {
        return (String) this.get(PATH);
    }
    
    /**
     * 
     * @return the port to use in request
     */
    public int getPort() {
        // -1 when the port is absent or not an integer.
        Object value = this.get(PORT);
        return (value instanceof Long) ? ((Long)value).intValue() : -1;
    }
    
    /**
     * URL accepts parameter definitions.
     * 
     * Sync parameters defined as a list.
     * 
     * @return parameter configurations used to define the URL for the request
     */
    public List<SyncEngineParam> getParams() {
        JSONArray params = (JSONArray) this.get(PARAMS);
        if (params == null || params.isEmpty()) {
            // The empty list is immutable; callers only iterate it.
            return Collections.<SyncEngineParam> emptyList();
        }
        else {
            List<SyncEngineParam> result = new ArrayList<>();
            for (Object p : params) {
                result.add(new SyncEngineParam((JSONObject) p));
            }
            return result;
        }
    }
    
    /**
     * Build the url context for the request.
     * 
     * Default values are appended for parameters with the values defined in the configuration file.
     * 
     * @param requestEnv request environment 
     * @return an URI Builder based on the URI scheme, authority, path and query parameter.
     */
    public URIBuilder toURIBuilder(RequestEnvironment requestEnv) {
        List<String> options = new ArrayList<>();
        
        String path = this.getPath();
        for (SyncEngineParam param : this.getParams()) {
            String value = param.getValue();
            String variable = param.getVariable();
            // A literal value takes precedence over the request environment variable. A param
            // resolving to neither is skipped entirely.
            String literal = (value != null) ? value : requestEnv.getStringParam(variable);
            
            if (literal == null) {
                continue;
            }
            
            String pattern = param.getPattern();
            if (StringUtils.isNotEmpty(pattern)) {
                if (StringUtils.isNotEmpty(path)) {
                    // String.replace substitutes every occurrence of the pattern. A pattern param
                    // is dropped when the path is empty.
                    path = path.replace(pattern, literal);
                }
            } else {
                String key = param.getKey();
                if (StringUtils.isNotEmpty(key)) {
                    // Options are kept as flat key, value pairs in order, for example ["q", "x",
                    // "r", "y"].
                    options.add(key);
                    options.add(literal);
                }
            }
        }
       
        return GenericService.uriBuilder(this.getScheme(), this.getHost(), this.getPort(), path, options.toArray(new String[options.size()]));
    }
}
