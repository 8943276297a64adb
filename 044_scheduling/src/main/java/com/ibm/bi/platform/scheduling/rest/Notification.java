package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.rest.RESTClient;

import java.io.IOException;

/**
 * Class to work with notifications. 
 *
 */
public class Notification extends RESTBase {
    /**
     * Instantiates notification object
     * @param conn REST Client
     */
    public Notification(RESTClient conn){
        super(conn);
    }

    /**
     * Get state of notification for a report
     * @param reportId report id
     * @return boolean true if notification is enabled for the given report ID
     * @throws ScheduleException if system level error occurred
     */
    public boolean getNotificationState(String reportId) throws ScheduleException {
        // Get the current notification settings
        JsonObject content = getResource(BIService.getPath("reports", reportId, "notification_state"), "application/vnd.ibm.bi.notification-state+json");
        // The response body is expected to carry a boolean "state".
        return content.getBoolean("state");
    }

    /**
     * Set state of notification for a report
     * @param reportId report id
     * @param state    enable or disable notification based on this parameter.
     *          true - enable notification
     *          false - disable notification
     * @throws IOException if CM system connection failed
     * @throws ScheduleException if system level error occurred
     */
    public void setNotificationState(String reportId, boolean state) throws IOException, ScheduleException{
        // Reads the current state first and skips the update when it already matches. A failed
        // read means no update is attempted.
        if (getNotificationState(reportId) == state) {
            // Do nothing if the notification state Is already equal 
            // to the requested state
            return;
        }

        // Create the REST JSON to update the notification state
        JsonObject resource = new JsonObject();
        resource.put("state", state);

        // The same vendor media type is used for reading and writing the state.
        updateResource(BIService.getPath("reports", reportId, "notification_state"), resource, "application/vnd.ibm.bi.notification-state+json");
    }
}
