/*
 * Turns the JSON replies of an asynchronous BI service conversation into EmfResponse objects, and
 * declares the paging, release and specification calls that a concrete service must supply. Each
 * concrete call hands its raw reply to createEmfResponse. That method pairs the reply's primary
 * request with tracking built from the shared soapContext, keeps the recognised secondary request
 * names, and walks the 'details' array. Event detail records become EventRecord entries in array
 * order, and the parameter-values record becomes the summary. A malformed mandatory part (details,
 * runnable, position, status) ends in an AdminException carrying the generic internal-error
 * message. The event operations at the end throw UnsupportedOperationException unless a subclass
 * overrides them.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.AsyncSoapContext;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.apimodel.Account;
import com.ibm.bi.manage.apimodel.EventRecord;
import com.ibm.bi.manage.apimodel.RunnableResource;
import com.ibm.bi.manage.utils.JsonUtils;
import com.ibm.bi.platform.commons.messages.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsyncBiService extends BiBusService {
    // local logger
    private static final Logger logger = LoggerFactory.getLogger(AsyncBiService.class);

    // request property keys
    public static final String SPECIFICATION = "specification";
    public static final String SPECIFICATION_TYPE = "type";

    // BI detail record 'type'(s)
    public static final String DETAILS_EVENT_TYPE = "asynchDetailEventRecord";
    /**
     * These two strings are the only 'type' values that createEmfResponse acts on; a detail with
     * any other type is logged and dropped.
     */
    public static final String DETAILS_SUMMARY_TYPE = "asynchDetailParameterValues";

    // secondary request strings corresponding to the SecondaryRequest enum
    // enum SecondaryRequest.toString() defines the set of legal secondary requests.
    public enum SecondaryRequest {
        /**
         * The strings are the names the service sends in 'secondaryRequests'. getSecondaryRequests
         * matches them exactly, including case, so any other spelling is ignored.
         */
        FIRST_PAGE("firstPage"), LAST_PAGE("lastPage"), NEXT_PAGE("nextPage"), PREVIOUS_PAGE("previousPage"),
        RELEASE("release");

        private String stringValue;

        private SecondaryRequest(String stringValue) {
            this.stringValue = stringValue;
        }

        /**
         * Returns the wire name rather than the constant name: NEXT_PAGE gives "nextPage".
         * getSecondaryRequests relies on this to match names from the reply.
         */
        public String toString() {
            return stringValue;
        }
    }

    /**
     * Creates the service from an existing {@code asyncContext} instead of a servlet request.
     * 
     * @param asyncContext
     */
    protected AsyncBiService(AsyncSoapContext asyncContext) {
        // Only the context is set here. The implicit no-argument BiBusService constructor runs, so
        // biBus stays null, and a subclass built this way must get its service stub another way,
        // as CurrentActivitiesBiService does.
        soapContext = asyncContext;
    }

    public AsyncBiService(HttpServletRequest request) throws AdminException {
        super(request);
    }

    /**
     * Builds the caller-facing response in one pass: tracking from the current soapContext, the
     * primary request from the reply, the set of allowed follow-up requests, then the details. An
     * AdminException raised while reading a mandatory event field escapes the loop, so one bad
     * event record fails the whole page rather than being skipped.
     */
    public EmfResponse createEmfResponse(final JsonObject response) throws AdminException {
        if (logger.isDebugEnabled()) {
            logger.debug("\n#createEmfResponse:\neventMgmtService response={}", response);
        }
        Tracking trackingInfo = new Tracking(getSoapContext());
        PrimaryRequest primaryRequest = new PrimaryRequest(response);
        EmfResponse emfResponse = new EmfResponse(primaryRequest, trackingInfo);

        Set<SecondaryRequest> secondaryRequests = getSecondaryRequests(response);
        if (logger.isDebugEnabled()) {
            logger.debug("\n#createEmfResponse\nsecondaryRequests={}", secondaryRequests);
        }
        emfResponse.setSecondaryRequests(secondaryRequests);

        JsonArray details;
        try {
            // NB getValidJsonArray() throws AdminException in the case of missing, empty, or invalid.
            details = JsonUtils.getValidJsonArray(response, "details", true);
        } catch (AdminException e) { // should not happen
            // Whatever the underlying message was, the caller sees only the generic internal-error
            // text; the detail survives only in this log line.
            logger.error("\n#createEmfResponse: 'details' array BI service response is missing or invalid\nerror={}",
                    e.getMessage());
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
        List<EventRecord> data = new ArrayList<EventRecord>();
        // Elements are handled in array order, so data keeps the service's ordering. A non-object
        // element is logged and skipped here, whereas getSecondaryRequests treats the same case as
        // fatal.
        for (Object o : details) {
            JsonObject asyncDetail;
            try {
                asyncDetail = (JsonObject) o;
            } catch (ClassCastException cce) {
                logger.error("#createEmfResponse:\nCould not cast async response 'details' element as JSON object\nobject={}", o);
                continue;
            }
            String type = JsonUtils.getValidString(asyncDetail, "type", false);
            switch (type) {
                case DETAILS_EVENT_TYPE:
                    data.add(createEventRecord(asyncDetail));
                    break;
                case DETAILS_SUMMARY_TYPE:
                    // The parameter-values record is not an event, so it goes to the summary
                    // rather than into data.
                    emfResponse.setSummary(asyncDetail);
                    break;
                default: // should not happen
                    logger.error("#createEmfResponse: unknown async detail type={}", type);
                    break;
            }
        }
        emfResponse.setData(data);
        return emfResponse;
    }

    /**
     * Reads 'position' from the first entry of the mandatory 'runnable' array and shifts it to
     * zero-based, so a service position of 1 gives 0 and 25 gives 24. The cast and the intValue
     * call run inside the try, so any failure there becomes an AdminException with the generic
     * message.
     */
    private int getPosition(JsonObject asyncDetail) {
        JsonArray runnableArray = JsonUtils.getValidJsonArray(asyncDetail, "runnable", true);
        JsonObject runnableObject = JsonUtils.getJsonObjectAtIndex(runnableArray, 0, true);
        try {
            int position = ((Long) (JsonUtils.getValidNumber(runnableObject, "position", true))).intValue();
            return position - 1; // BI service uses origin-1 indices. 'monitor' REST API
                                 // uses origin-0 indices.
        } catch (Exception e) {
            logger.error(
                    "\n#getPosition: Unable to retrieve 'position' from async response\nexception={}\nmessage={}\ndetail={}",
                    e.getClass().getName(), e.getMessage(), asyncDetail);
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }

    /**
     * Collects the follow-up requests the service allows next. A non-object element fails the
     * whole response, while an object whose name matches no SecondaryRequest is ignored, and
     * duplicates collapse in the set. For example, the names nextPage, nextPage and foo give
     * {NEXT_PAGE}.
     */
    private Set<SecondaryRequest> getSecondaryRequests(JsonObject response) throws AdminException {
        Set<SecondaryRequest> secondaryRequests = new HashSet<>();
        JsonArray secondaryRequestStringsArray = JsonUtils.getValidJsonArray(response, "secondaryRequests", false);
        for (Object o : secondaryRequestStringsArray) {
            String secondaryRequestString;
            try {
                JsonObject secondaryRequestObject = (JsonObject) o;
                secondaryRequestString = JsonUtils.getValidString(secondaryRequestObject, "name", true);
            } catch (ClassCastException cce) {
                logger.error(
                        "#getSecondaryRequests:\ncould not cast async response's 'secondaryRequests' element as JsonObject. element={}",
                        o);
                throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
            }
            for (SecondaryRequest secondaryRequest : SecondaryRequest.values()) {
                if (secondaryRequestString.equals(secondaryRequest.toString())) {
                    secondaryRequests.add(secondaryRequest);
                    break;
                }
            }
        }
        return secondaryRequests;
    }

    /**
     * Builds one EventRecord from a detail. The reply's requestedStartTime and scheduledStartTime
     * are stored as requestedExecutionTime and scheduledExecutionTime, and the other attribute
     * keys keep their names.
     */
    private EventRecord createEventRecord(JsonObject asyncDetail) throws AdminException {
        // position is mandatory; exception thrown on empty or invalid.
        int position = getPosition(asyncDetail);
        JsonObject stringAttributes = new JsonObject();

        stringAttributes.set("actualExecutionTime", JsonUtils.getValidString(asyncDetail, "actualExecutionTime", false));

        // dispatcherID is taken from the first history entry, not from the detail's top level.
        stringAttributes.set("dispatcherID", getDispatcherId(asyncDetail));

        stringAttributes.set("eventID", JsonUtils.getValidString(asyncDetail, "eventID", false));
        // processID is read as a number and stored as such, despite the map's name.
        stringAttributes.set("processID", JsonUtils.getValidNumber(asyncDetail, "processID", false));
        stringAttributes.set("requestedExecutionTime",
                JsonUtils.getValidString(asyncDetail, "requestedStartTime", false));
        stringAttributes.set("scheduledExecutionTime",
                JsonUtils.getValidString(asyncDetail, "scheduledStartTime", false));
        stringAttributes.set("tenantID", JsonUtils.getValidString(asyncDetail, "tenantID", false));

        Number priority = JsonUtils.getValidNumber(asyncDetail, "priority", false);

        // mandatory exception thrown on empty or invalid.
        RunnableResource runnable = getRunnable(asyncDetail);
        // An unrecognised status is fatal for the record; see getStatus.
        EventRecord.Status status = getStatus(asyncDetail);

        com.ibm.bi.manage.apimodel.Account user = getUser(asyncDetail);

        return new EventRecord(position, stringAttributes, priority, runnable, status, user);
    }

    /**
     * Only the first history entry is consulted. The history array, its entry and the field are
     * all read with the mandatory flag off.
     */
    private String getDispatcherId(JsonObject asyncDetail) {
        JsonArray historyArray = JsonUtils.getValidJsonArray(asyncDetail, "history", false);
        JsonObject history = JsonUtils.getJsonObjectAtIndex(historyArray, 0, false);
        return JsonUtils.getValidString(history, "dispatcherID", false);
    }

    /**
     * Uses the same first 'runnable' entry as getPosition. Ancestors are added in the order the
     * array lists them, and a non-object ancestor fails the whole record with the generic
     * internal-error AdminException.
     */
    private RunnableResource getRunnable(JsonObject asyncDetail) {
        JsonArray runnableArray = JsonUtils.getValidJsonArray(asyncDetail, "runnable", true);
        JsonObject runnableObject = JsonUtils.getJsonObjectAtIndex(runnableArray, 0, true);
        String defaultName = JsonUtils.getValidString(runnableObject, "defaultName", false);
        String id = JsonUtils.getValidString(runnableObject, "id", false);
        String searchPath = JsonUtils.getValidString(runnableObject, "searchPath", false);
        String type = JsonUtils.getValidString(runnableObject, "type", false);
        RunnableResource runnable = new RunnableResource(defaultName, id, searchPath, type);
        JsonArray ancestorsArray = JsonUtils.getValidJsonArray(runnableObject, "ancestors", false);
        for (Object o : ancestorsArray) {
            JsonObject ancestorObject;
            try {
                ancestorObject = (JsonObject) o;
            } catch (ClassCastException cce) {
                logger.error(
                        "#getRunnable:\ncould not cast async response runnable's 'ancestor' element as JsonObject.\nelement={}",
                        o);
                throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
            }
            String ancestorDefaultName = JsonUtils.getValidString(ancestorObject, "defaultName", false);
            String ancestorId = JsonUtils.getValidString(ancestorObject, "id", false);
            String ancestorType = JsonUtils.getValidString(ancestorObject, "type", false);
            runnable.addAncestor(ancestorDefaultName, ancestorId, ancestorType);
        }
        return runnable;
    }

    private EventRecord.Status getStatus(JsonObject asyncDetail) {
        EventRecord.Status status = EventRecord.Status.fromString(JsonUtils.getValidString(asyncDetail, "status", false));
        // A null from fromString, which the log reports as a missing or invalid status, stops the
        // record instead of defaulting it.
        if (status == null) {
            logger.error("#getStatus:\n'status' value in async detail record missing or invalid.\ndetail={}",
                    asyncDetail);
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
        return status;
    }

    /**
     * Builds an Account from the first entry of 'user'. The array, the entry and all four fields
     * are read with the mandatory flag off.
     */
    private com.ibm.bi.manage.apimodel.Account getUser(JsonObject asyncDetail) {
        JsonArray userArray = JsonUtils.getValidJsonArray(asyncDetail, "user", false);
        JsonObject userJson = JsonUtils.getJsonObjectAtIndex(userArray, 0, false);
        com.ibm.bi.manage.apimodel.Account user = new com.ibm.bi.manage.apimodel.Account();
        user.setId(JsonUtils.getValidString(userJson, "id", false));
        user.setDefaultName((JsonUtils.getValidString(userJson, "defaultName", false)));
        user.setSearchPath(JsonUtils.getValidString(userJson, "searchPath", false));
        user.setUserName(JsonUtils.getValidString(userJson, "userName", false));
        return user;
    }


    // asynchronous request conversation of the BI service: the primary request, its secondary requests (paging,
    // release), and the specification that starts it
    public abstract EmfResponse firstPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException;

    public abstract EmfResponse lastPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException;

    public abstract EmfResponse nextPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException;

    public abstract EmfResponse previousPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException;

    /**
     * Ends the conversation. Unlike the paging calls, it takes no options and produces no page.
     */
    public abstract void release(PrimaryRequest primaryRequest, Tracking tracking) throws AdminException;

    /**
     * Starts a conversation from a specification string. The returned EmfResponse holds the
     * PrimaryRequest built from the reply, which is the type that the paging and release calls
     * take.
     */
    public abstract EmfResponse runSpecification(String specification, JsonObject options) throws AdminException;

    // event operations: only a service that manages events (event management) has them
    public JsonObject cancelEvent(String eventID) {
        // This is the default for every event operation below. A subclass that supports an
        // operation overrides it; otherwise callers get an unchecked UnsupportedOperationException
        // that names the method.
        throw new UnsupportedOperationException("cancelEvent");
    }

    public JsonObject cancelEvents(JsonArray eventIDs) {
        throw new UnsupportedOperationException("cancelEvents");
    }

    public void holdEvent(String eventID) {
        throw new UnsupportedOperationException("holdEvent");
    }

    public void holdEvents(JsonArray eventIDs) {
        throw new UnsupportedOperationException("holdEvents");
    }

    public void releaseEvent(String eventID) {
        throw new UnsupportedOperationException("releaseEvent");
    }

    public void releaseEvents(JsonArray eventIDs) {
        throw new UnsupportedOperationException("releaseEvents");
    }

    public JsonObject runAt(String id, JsonObject json) throws AdminException {
        // Although runAt declares AdminException, here it only throws
        // UnsupportedOperationException, like the other defaults.
        throw new UnsupportedOperationException("runAt");
    }

    public void updateEvents(JsonArray eventRecords) {
        throw new UnsupportedOperationException("updateEvents");
    }
}
