package com.ibm.bi.platform.synchromesh.core.api.json.sync;

import com.ibm.bi.platform.synchromesh.core.api.json.JSONApiRequest;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * JSONAPI request object for Sync service.
 */
public class SyncRequest
    extends JSONApiRequest
{
    private static final long serialVersionUID = 2858124083548816266L;

    public SyncRequest()
    {
        super();
    }

    public SyncRequest(JSONObject value)
    {
        super(value);
    }

    public SyncRequest(String value)
    {
        super(value);
    }

    /**
     * Creates a JSONApi compliant payload from a SyncLite batch notification.
     */
    public static SyncRequest fromNotification(JSONObject json)
    {
        SyncRequest request = new SyncRequest();
        // Without a "batch" array, the request is returned with no data.
        JSONArray batches = (JSONArray) json.get("batch");

        if (batches == null)
            return request;

        for (Object b : batches)
        {
            fromBatch(request, (JSONObject) b);
        }
        return request;
    }

    /**
     * Procesess a SyncLite batch notification. Add, update, and delete
     * notifications are extracted and added to the request.
     */
    private static void fromBatch(SyncRequest request, JSONObject batch)
    {
        // Adds, updates and deletes are appended in that order, so their ids follow that order
        // within each batch.
        JSONArray notifications;
        notifications = (JSONArray) batch.get("add");
        fromNotifications(request, notifications, "add");

        notifications = (JSONArray) batch.get("update");
        fromNotifications(request, notifications, "update");

        notifications = (JSONArray) batch.get("delete");
        fromDeleteNotifications(request, notifications);
    }

    /**
     * Process add/update notifications.<br>
     * Create SyncNotifications and add them to the request.
     */
    private static void fromNotifications(SyncRequest request, JSONArray notifications, String action)
    {
        if (notifications == null)
            return;

        // Ids continue from the current data size, so they are 1-based and unique across all
        // batches. After three adds, the first update gets id "4". This holds because every
        // notification has a type, is never empty, and is always appended.
        int index = request.getData() == null ? 1 : request.getData().size() + 1;

        for (Object n : notifications)
        {
            SyncNotification notification = SyncNotification.fromNotification((JSONObject) n, Integer.toString(index++), action);
            request.addData(notification);
        }
    }

    /**
     * Process delete notifications.<br>
     * Create SyncNotifications and add them to the request.
     */
    private static void fromDeleteNotifications(SyncRequest request, JSONArray notifications)
    {
        if (notifications == null)
            return;

        int index = request.getData() == null ? 1 : request.getData().size() + 1;

        for (Object n : notifications)
        {
            // Each delete entry must be a string store id.
            SyncNotification notification = SyncNotification.fromDeleteNotification((String) n, Integer.toString(index++));
            request.addData(notification);
        }
    }
}
