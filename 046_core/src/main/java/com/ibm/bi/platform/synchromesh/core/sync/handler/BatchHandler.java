package com.ibm.bi.platform.synchromesh.core.sync.handler;

import com.ibm.bi.platform.synchromesh.core.api.json.sync.SyncRequest;
import com.ibm.bi.platform.synchromesh.core.api.json.sync.SyncResponse;
import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;
import com.ibm.bi.platform.synchromesh.core.request.RequestEnvironment;
import com.ibm.bi.platform.synchromesh.core.sync.SyncEngine;
import com.ibm.json.java.JSONObject;

/**
 * Propagates notifications to clients.
 */
public class BatchHandler extends SyncHandler {

    /**
     * Constructor receiving a {@code JSONObject} with a received status change
     * notification.
     * 
     * @param requestEnv Requesting (incoming) environment.
     * @param engine {@code SyncEngine} processing the push.
     * @param json {@code JSONObject} with the notification.
     */
    public BatchHandler(RequestEnvironment requestEnv, SyncEngine engine, JSONObject json) {
        super(requestEnv, engine, json);
    }

    @Override
    public void run() {
        // Runnable.run cannot throw checked exceptions, so every failure, including a notification
        // that fromNotification cannot read, is logged below instead of propagating.
        try {
            // Checked first, so when pushing is off the notification is never parsed or filtered.
            if (engine.skip()) {
                LogAdapter.trace(this, "Sync is not configured to push notifications");
                return;
            }

            SyncRequest request = SyncRequest.fromNotification(json);

            engine.filter(request);

            // Read after filtering; null and empty data both stop here, so batch only ever gets at
            // least one entry.
            if (request.getData() == null || request.getData().isEmpty()) {
                LogAdapter.trace(this, "No notifications due to filtered or bad input");
                return;
            }
            else {
                SyncResponse response = engine.batch(request);

                // The guard skips building the response string when tracing is off.
                if (LogAdapter.isTraceEnabled(this)) {
                    LogAdapter.trace(this, "Sync response: " + response.toString());
                }
            }
        }
        catch (Exception e) {
            LogAdapter.errorExceptionStack(this, e);
        }
    }
}
