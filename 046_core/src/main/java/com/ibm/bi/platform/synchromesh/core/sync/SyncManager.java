package com.ibm.bi.platform.synchromesh.core.sync;

import com.ibm.bi.platform.synchromesh.core.config.SynchromeshConfig;
import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;
import com.ibm.bi.platform.synchromesh.core.request.RequestEnvironment;
import com.ibm.bi.platform.synchromesh.core.sync.config.SyncEngineConfig;
import com.ibm.bi.platform.synchromesh.core.sync.handler.BatchHandler;
import com.ibm.bi.platform.synchromesh.core.sync.handler.SyncHandler;
import com.ibm.json.java.JSONObject;

/**
 * 
 * Centralized manager for command posted into the manager.
 * 
 * Commands are executed in a separate thread.
 * The executor service in the request environment for the thread pool is used.
 * <code>SyncManager</code> does not maintain the executor service.
 * 
 */
public class SyncManager {
    
    /**
     * Request environment for the current server request thread.
     */
    private final RequestEnvironment requestEnv;

    /**
     * 
     * @param requestEnv  Request environment for this server thread.
     */
    public SyncManager(RequestEnvironment requestEnv) {
        this.requestEnv = requestEnv;
    }
    
    /**
     * Queue a request handler to process the Sync batch request in a non-blocking fashion.
     * 
     * @param json payload to batch
     */
    public void handleBatch(JSONObject json) {
        SyncEngineConfig config = SynchromeshConfig.getDefaultSyncEngineConfig();
        SyncEngine engine = this.requestEnv.createSyncEngine(config);
        // Checked before anything is queued, so no handler or thread is used when no batch
        // sequence is configured.
        if (engine.skip()) {
            LogAdapter.trace(this, "Sync is not configured to push notifications");
            return;
        }
        SyncHandler handler = new BatchHandler(this.requestEnv, engine, json);
        // Returns as soon as the handler is submitted; the batch runs on an executor thread.
        this.requestEnv.getExecutorService().execute(handler);
    }
}
