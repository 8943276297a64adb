package com.ibm.bi.platform.synchromesh.core.sync.handler;

import com.ibm.bi.platform.synchromesh.core.request.RequestEnvironment;
import com.ibm.bi.platform.synchromesh.core.sync.SyncEngine;
import com.ibm.json.java.JSONObject;

/**
 * Deletes scheduling identifiers after clients confirmation.
 */
public class DeleteHandler extends SyncHandler {

    /**
     * Constructor receiving a {@code JSONObject} with a received status
     * change notification.
     *
     * @param requestEnv Requesting (incoming) environment.
     * @param engine {@code SyncEngine} processing the push.
     * @param json {@code JSONObject} with the notification.
     */
    public DeleteHandler(RequestEnvironment requestEnv, SyncEngine engine, JSONObject json) {
        // All state goes to the shared final fields; no work happens until run is called on
        // whatever thread executes this Runnable.
        super(requestEnv, engine, json);
    }

    @Override
    public void run() {
        // Clean up after client response is received.
    }
}
