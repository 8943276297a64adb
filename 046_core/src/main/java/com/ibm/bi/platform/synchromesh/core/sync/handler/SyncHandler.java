package com.ibm.bi.platform.synchromesh.core.sync.handler;

import com.ibm.bi.platform.synchromesh.core.request.RequestEnvironment;
import com.ibm.bi.platform.synchromesh.core.sync.SyncEngine;
import com.ibm.json.java.JSONObject;

/**
 * Processes notifications.
 */
public abstract class SyncHandler implements Runnable {

    /** Requesting (incoming) environment. */
    protected final RequestEnvironment requestEnv;

    /** {@code SyncEngine} processing the push. */
    protected final SyncEngine engine;

    /** JSON request received. */
    protected final JSONObject json;

    /**
     * Constructor receiving a {@code JSONObject} with a received status
     * change notification.
     *
     * @param requestEnv Requesting (incoming) environment.
     * @param engine SyncEngine processing the push.
     * @param json {@code JSONObject} with the notification.
     */
    public SyncHandler(RequestEnvironment requestEnv, SyncEngine engine, JSONObject json) {
        // Each field is final and set only here, so a handler keeps the environment, engine and
        // notification it was built with; no null checks are made.
        this.requestEnv = requestEnv;
        this.engine = engine;
        this.json = json;
    }
}
