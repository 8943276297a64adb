package com.ibm.bi.platform.synchromesh.core.sync.handler;

import com.ibm.bi.platform.synchromesh.core.request.RequestEnvironment;
import com.ibm.bi.platform.synchromesh.core.sync.SyncEngine;
import com.ibm.json.java.JSONObject;

/**
 * Built from the same environment, engine and notification as the other SyncHandler subclasses;
 * run holds no logic of its own.
 */
public class PostHandler extends SyncHandler {

    /**
     * Constructor receiving a {@code JSONObject} with a received status
     * change notification.
     *
     * @param requestEnv Requesting (incoming) environment.
     * @param engine {@code SyncEngine} processing the push.
     * @param json {@code JSONObject} with the notification.
     */
    public PostHandler(RequestEnvironment requestEnv, SyncEngine engine, JSONObject json) {
        super(requestEnv, engine, json);
    }

    @Override
    public void run() {
        // Either destroy identifiers after response, or propagate
        // final uuid to clients
    }
}
