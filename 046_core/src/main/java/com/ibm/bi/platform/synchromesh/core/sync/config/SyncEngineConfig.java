package com.ibm.bi.platform.synchromesh.core.sync.config;

import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.io.IOUtils;

/**
 * Sync Engine configuration JSON object.
 * 
 * Provides access to filter attributes and sequences defined in the configuration.
 * 
 */
public class SyncEngineConfig extends JSONObject {
    
    private static final long serialVersionUID = -7303071697679131850L;
    private static final String ANCESTORS = "ancestors";
    private static final String BATCH = "batch";
    
    public static final String DEFAULT;
    
    static {
        String value = null;
        try {
            // Only the path of this URI is used, as an absolute classpath resource name.
            URI uri = new URI("resource", "/config/DefaultSyncEngineConfig.json", null);
            try (InputStream is = SyncEngineConfig.class.getResourceAsStream(uri.getPath())) {
                value = IOUtils.toString(is);      
            }
            
        }
        catch (URISyntaxException | IOException e) {
            LogAdapter.errorExceptionStack(SyncEngineConfig.class, e);
        }
        DEFAULT = value;
    }
    
    /**
     * Default constructor
     */
    public SyncEngineConfig() { }
    
    public SyncEngineConfig(JSONObject json) {
        if (json != null) {
            this.putAll(json);
        }
    }
    
    /**
     * A parse failure is logged and leaves the config empty, so batch() is empty and the engine
     * skips.
     */
    public SyncEngineConfig(String value) {
        try {
            this.putAll(JSONObject.parse(value));
        }
        catch (IOException e) {
            LogAdapter.errorExceptionStack(this, e);
        }
    }
    
    /**
     * Collection of ancestors the sync engine monitors
     * @return return a list of ancestors
     */
    public JSONArray ancestors() {
        return (JSONArray) this.get(ANCESTORS);
    }
    
    /**
     * Sequence of commands executed on the batch.
     * @return return sequence of commands configured.
     */
    public SyncEngineSequence batch() {
        return new SyncEngineSequence((JSONArray) this.get(BATCH));
    }
}
