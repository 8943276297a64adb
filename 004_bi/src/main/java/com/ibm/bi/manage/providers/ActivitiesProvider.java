/*
 * Declares the activities operations a provider offers: querying current and upcoming activities,
 * moving to the first, last, next or previous page of a result, releasing a paged query and
 * terminating activities. Paging and release take the query state as compressed strings (a primary
 * request, a secondary request and tracking) instead of query parameters. The constants give the
 * JSON key names used in activity data, a default page size and the base path of the activities
 * API.
 */
package com.ibm.bi.manage.providers;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.apimodel.ActivitiesQueryResponse;
import com.ibm.bi.manage.apimodel.CurrentActivitiesQueryParams;
import com.ibm.bi.manage.apimodel.UpcomingActivitiesQueryParams;

public interface ActivitiesProvider {

    /**
     * Key of an activity's identifier; terminate in the BI provider moves its value to RequestID
     * before calling the MBean service.
     */
    public static final String EVENT_ID = "eventID";
    public static final String TENANT_ID = "tenantID";
    public static final String RESTART_EVENT_ID = "restartEventID";
    public static final String RESTART_PARENT_EVENT_ID = "restartParentEventID";
    public static final String TYPE = "type";
    public static final String SCHEDULE_TYPE = "scheduleType";
    public static final String STATUS = "status";
    public static final String PRIORITY = "priority";
    public static final String OWNER = "owner";
    public static final String SCOPE = "scope";
    public static final String PARENT_EVENT_ID = "parentEventID";
    public static final String TRIGGER = "trigger";
    /**
     * The key is "defaultName": it is read from an event's dispatcher object to get the dispatcher
     * name, not a dispatcher key of its own.
     */
    public static final String DISPATCHER_NAME = "defaultName";
    public static final String DISPATCHER_ID = "dispatcherID";
    public static final String USER = "user";
    public static final String SEARCHPATH = "searchPath";
    public static final int MAX_OBJECTS_DEFAULT = 15;

    public static final String BASE_PATH = "/bi/v1/manage/activities";

    ActivitiesQueryResponse getCurrent(CurrentActivitiesQueryParams queryParams)
            throws AdminException;

    ActivitiesQueryResponse getUpcoming(UpcomingActivitiesQueryParams queryParams)
            throws AdminException;

    /**
     * runTypeParam picks background or interactive handling, and that choice decides which of the
     * compressed arguments are actually read.
     */
    ActivitiesQueryResponse firstPage(String runTypeParam, String compressedPrimaryRequest,
            String compressedSecondaryRequest, String compressedTracking) throws AdminException;

    ActivitiesQueryResponse lastPage(String runTypeParam, String compressedPrimaryRequest,
            String compressedSecondaryRequest, String compressedTracking) throws AdminException;

    ActivitiesQueryResponse nextPage(String runTypeParam, String compressedPrimaryRequest,
            String compressedSecondaryRequest, String compressedTracking) throws AdminException;

    ActivitiesQueryResponse previousPage(String runTypeParam, String compressedPrimaryRequest,
            String compressedSecondaryRequest, String compressedTracking) throws AdminException;

    /**
     * Release needs no run type; the decoded primary request alone decides where it is routed.
     */
    JsonObject release(String compressedPrimaryRequest, String compressedTracking)
            throws AdminException;

    JsonObject terminate(JsonObject requestBody) throws AdminException;
}
