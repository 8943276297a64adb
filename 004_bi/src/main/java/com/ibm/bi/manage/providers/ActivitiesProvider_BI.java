/*
 * Implements the activities provider by dispatching each call to one of three backend services,
 * chosen by run type and, for paged background queries, by the specification type carried in a
 * decoded primary request. Background queries build an XML specification plus an options object of
 * page size and wait, send them to the current or upcoming service, and convert the returned EMF
 * response. Interactive queries go to the MBean service. Paging calls rebuild the request and
 * tracking state from compressed strings and re-read page size and wait from the primary request.
 * Release and terminate use the same routing.
 */
package com.ibm.bi.manage.providers;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.apimodel.ActivitiesQueryResponse;
import com.ibm.bi.manage.apimodel.CurrentActivitiesQueryParams;
import com.ibm.bi.manage.apimodel.UpcomingActivitiesQueryParams;
import com.ibm.bi.manage.services.CurrentActivitiesBiService;
import com.ibm.bi.manage.services.EmfResponse;
import com.ibm.bi.manage.services.EmfSpecification;
import com.ibm.bi.manage.services.InteractiveActivitiesMBeanService;
import com.ibm.bi.manage.services.MBeanServiceRequest;
import com.ibm.bi.manage.services.MBeanServiceResponse;
import com.ibm.bi.manage.services.PrimaryRequest;
import com.ibm.bi.manage.services.Tracking;
import com.ibm.bi.manage.services.UpcomingActivitiesBiService;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.manage.utils.JsonUtils;
import com.ibm.bi.platform.commons.messages.Message;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitiesProvider_BI implements ActivitiesProvider {

    private static final Logger logger = LoggerFactory.getLogger(ActivitiesProvider_BI.class);

    /**
     * Maps the runType request value to a branch; each constant holds the exact lowercase text a
     * caller must send.
     */
    public enum RunType {
        BACKGROUND("background"), INTERACTIVE("interactive");

        private final String stringValue;

        @Override
        public String toString() {
            return stringValue;
        }

        /**
         * Matches by exact, case-sensitive comparison with each constant's text. So "background"
         * gives BACKGROUND, while "Background", an unknown word or null all give null, which every
         * caller turns into an error.
         */
        public static RunType fromString(String stringValue) {
            if (stringValue != null) {
                for (RunType runType : RunType.values()) {
                    if (runType.toString().equals(stringValue)) {
                        return runType;
                    }
                }
            }
            return null;
        }

        private RunType(String stringValue) {
            this.stringValue = stringValue;
        }
    }

    /**
     * Handles background current activities and any paged request whose specification type is
     * monitorServiceSpecification.
     */
    private final CurrentActivitiesBiService currentActivitiesBiSvc;
    /**
     * Serves every interactive query, including interactive paging, and the interactive terminate.
     */
    private final InteractiveActivitiesMBeanService interactiveActivitiesMbSvc;
    /**
     * Handles upcoming activities and paged requests whose specification type is
     * eventManagementServiceSpecification.
     */
    private final UpcomingActivitiesBiService upcomingActivitiesBiSvc;

    /**
     * Package-private constructor that builds all three services from the same servlet request;
     * any failure in constructing them propagates as Exception.
     */
    ActivitiesProvider_BI(HttpServletRequest httpServletRequest) throws Exception {
        this.currentActivitiesBiSvc = new CurrentActivitiesBiService(httpServletRequest);
        this.interactiveActivitiesMbSvc = new InteractiveActivitiesMBeanService(httpServletRequest);
        this.upcomingActivitiesBiSvc = new UpcomingActivitiesBiService(httpServletRequest);
    }

    /**
     * Takes ready-made services instead of building them; the third argument becomes the upcoming
     * activities service.
     */
    public ActivitiesProvider_BI(CurrentActivitiesBiService currentActivitiesBiSvc,
            InteractiveActivitiesMBeanService interactiveActivitiesMbSvc,
            UpcomingActivitiesBiService futureActivitiesBiSvc) {
        this.currentActivitiesBiSvc = currentActivitiesBiSvc;
        this.interactiveActivitiesMbSvc = interactiveActivitiesMbSvc;
        this.upcomingActivitiesBiSvc = futureActivitiesBiSvc;
    }

    /**
     * Rejects a missing or empty runType with MISSING_FIELD_VALUE and an unrecognized one with
     * INVALID_FIELD_VALUE, before any service is called.
     */
    @Override
    public ActivitiesQueryResponse getCurrent(CurrentActivitiesQueryParams queryParams)
            throws AdminException {
        String runTypeParam = queryParams.getRunType();
        if (runTypeParam == null || runTypeParam.isEmpty()) {
            throw new AdminException(
                    new Message(MessageKeys.MISSING_FIELD_VALUE, "runType").getMessage());
        }
        RunType runType = RunType.fromString(runTypeParam);
        if (runType == null) {
            // The raw value comes straight from the caller, so it is sanitized before it reaches
            // the log.
            if (logger.isErrorEnabled()) {
                logger.error("\n#getCurrent: bad runType={}", BiServiceUtils.sanitize(runTypeParam));
            }
            throw new AdminException(
                    new Message(MessageKeys.INVALID_FIELD_VALUE, "runType").getMessage());
        }
        switch (runType) {
        case BACKGROUND:
            // The query parameters become an XML specification. Page size and wait are validated
            // by buildOptionsObject, which throws before the service is reached if page size is
            // below 1.
            EmfSpecification emfSpecification = new EmfSpecification(queryParams);
            JsonObject options = buildOptionsObject(queryParams.getPageSize(), queryParams.getWait());
            EmfResponse emfResponse = currentActivitiesBiSvc.runSpecification(
                    emfSpecification.getXml(), options);
            return emfResponse.toActivitiesQueryResponse();
        case INTERACTIVE:
            // The interactive branch uses neither the XML specification nor buildOptionsObject, so
            // page size and wait are not checked here.
            MBeanServiceRequest request = new MBeanServiceRequest(queryParams);
            MBeanServiceResponse mbSvcResponse = interactiveActivitiesMbSvc.queryResult(request);
            return mbSvcResponse.toActivitiesQueryResponse();
        // Both enum constants are handled above, so with the present RunType this branch is not
        // reached; it reports an internal error.
        default:
            if (logger.isErrorEnabled()) {
                logger.error("\n#getCurrent: unrecognized runType={}", runType.toString());
            }
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }

    /**
     * Has no run type: upcoming activities are always queried through an EMF specification on the
     * upcoming service, with the same page size and wait checks as the background current query.
     */
    @Override
    public ActivitiesQueryResponse getUpcoming(UpcomingActivitiesQueryParams queryParams)
            throws AdminException {
       EmfSpecification emfSpecification = new EmfSpecification(queryParams);
       JsonObject options = buildOptionsObject(queryParams.getPageSize(), queryParams.getWait());

       EmfResponse emfResponse = upcomingActivitiesBiSvc.runSpecification(
               emfSpecification.getXml(), options);

       return emfResponse.toActivitiesQueryResponse();
    }

    /**
     * Validates runType as getCurrent does. The background branch reads compressedPrimaryRequest
     * and compressedTracking, while the interactive branch reads only compressedSecondaryRequest.
     */
    @Override
    public ActivitiesQueryResponse firstPage(String runTypeParam, String compressedPrimaryRequest,
            String compressedSecondaryRequest, String compressedTracking) throws AdminException {
        if (runTypeParam == null || runTypeParam.isEmpty()) {
            throw new AdminException(
                    new Message(MessageKeys.MISSING_FIELD_VALUE, "runType").getMessage());
        }
        RunType runType = RunType.fromString(runTypeParam);
        if (runType == null) {
            if (logger.isErrorEnabled()) {
                logger.error("\n#getCurrent: bad runType={}", BiServiceUtils.sanitize(runTypeParam));
            }
            throw new AdminException(
                    new Message(MessageKeys.INVALID_FIELD_VALUE, "runType").getMessage());
        }

        switch (runType) {
        case BACKGROUND:
            // Decodes the compressed primary request and tracking state. Page settings are taken
            // from this request rather than from new parameters, so each page keeps the stored
            // query's size and wait.
            PrimaryRequest primaryRequest = new PrimaryRequest(compressedPrimaryRequest);
            Tracking tracking = new Tracking(compressedTracking);

            // Both options are cast to Long, so a value stored as another type fails with
            // ClassCastException. buildOptionsObject then re-checks them: for example,
            // maximumObjects 15 with primaryWaitThreshold 0 passes.
            Long maxObjects = (Long) primaryRequest.getOptionByName("maximumObjects").getValue();
            Long wait = (Long) primaryRequest.getOptionByName("primaryWaitThreshold").getValue();

            JsonObject options = buildOptionsObject(maxObjects, wait);

            // A null type would make the string switch below throw NullPointerException instead of
            // reaching the default case.
            String specificationType = primaryRequest.getSpecification().getType();
            EmfResponse emfResponse;

            /* Route to the upcoming or current activities service based on the specification type of the primaryRequest. */
            switch (specificationType) {
            // Event management specifications belong to the upcoming service and monitor
            // specifications to the current service; the same mapping is used by every paging
            // method and by release.
            case "eventManagementServiceSpecification":
                emfResponse = upcomingActivitiesBiSvc.firstPage(primaryRequest, options, tracking);
                break;
            case "monitorServiceSpecification":
                emfResponse = currentActivitiesBiSvc.firstPage(primaryRequest, options, tracking);
                break;
            // Any other specification type cannot be routed and ends as an internal error, with
            // the sanitized type logged.
            default:
                logger.error("#firstPage: unrecognized service specification name={}",
                        BiServiceUtils.sanitize(specificationType));
                throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
            }

            // Both services answer with an EmfResponse, converted here to the common response
            // type.
            return emfResponse.toActivitiesQueryResponse();
        case INTERACTIVE:
            // Interactive paging ignores the primary request and tracking. It runs queryResult,
            // the same call getCurrent uses, on the request decoded from
            // compressedSecondaryRequest.
            MBeanServiceRequest request = new MBeanServiceRequest(compressedSecondaryRequest);
            MBeanServiceResponse mbSvcResponse = interactiveActivitiesMbSvc.queryResult(request);
            return mbSvcResponse.toActivitiesQueryResponse();
        default:
            if (logger.isErrorEnabled()) {
                logger.error("#getCurrent: unrecognized runType={}", runType.toString());
            }
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }

    /**
     * Same validation, decoding and routing as firstPage; only the service method called in the
     * background branch differs.
     */
    @Override
    public ActivitiesQueryResponse lastPage(String runTypeParam, String compressedPrimaryRequest,
            String compressedSecondaryRequest, String compressedTracking) throws AdminException {
        if (runTypeParam == null || runTypeParam.isEmpty()) {
            throw new AdminException(
                    new Message(MessageKeys.MISSING_FIELD_VALUE, "runType").getMessage());
        }
        RunType runType = RunType.fromString(runTypeParam);
        if (runType == null) {
            if (logger.isErrorEnabled()) {
                logger.error("\n#getCurrent: bad runType={}", BiServiceUtils.sanitize(runTypeParam));
            }
            throw new AdminException(
                    new Message(MessageKeys.INVALID_FIELD_VALUE, "runType").getMessage());
        }

        switch (runType) {
        case BACKGROUND:
            PrimaryRequest primaryRequest = new PrimaryRequest(compressedPrimaryRequest);
            Tracking tracking = new Tracking(compressedTracking);

            Long maxObjects = (Long) primaryRequest.getOptionByName("maximumObjects").getValue();
            Long wait = (Long) primaryRequest.getOptionByName("primaryWaitThreshold").getValue();

            JsonObject options = buildOptionsObject(maxObjects, wait);

            String specificationType = primaryRequest.getSpecification().getType();
            EmfResponse emfResponse;

            /* Route to the upcoming or current activities service based on the specification type of the primaryRequest. */
            switch (specificationType) {
            case "eventManagementServiceSpecification":
                emfResponse = upcomingActivitiesBiSvc.lastPage(primaryRequest, options, tracking);
                break;
            case "monitorServiceSpecification":
                emfResponse = currentActivitiesBiSvc.lastPage(primaryRequest, options, tracking);
                break;
            default:
                logger.error("#lastPage: unrecognized service specification name={}",
                        BiServiceUtils.sanitize(specificationType));
                throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
            }

            return emfResponse.toActivitiesQueryResponse();
        case INTERACTIVE:
            MBeanServiceRequest request = new MBeanServiceRequest(compressedSecondaryRequest);
            MBeanServiceResponse mbSvcResponse = interactiveActivitiesMbSvc.queryResult(request);
            return mbSvcResponse.toActivitiesQueryResponse();
        default:
            if (logger.isErrorEnabled()) {
                logger.error("#getCurrent: unrecognized runType={}", runType.toString());
            }
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }

    /**
     * Follows firstPage, except that an unrecognized runType is reported as INTERNAL_ERROR instead
     * of INVALID_FIELD_VALUE, and the value is not logged.
     */
    @Override
    public ActivitiesQueryResponse nextPage(String runTypeParam, String compressedPrimaryRequest,
            String compressedSecondaryRequest, String compressedTracking) throws AdminException {
        if (runTypeParam == null || runTypeParam.isEmpty()) {
            throw new AdminException(
                    new Message(MessageKeys.MISSING_FIELD_VALUE, "runType").getMessage());
        }
        RunType runType = RunType.fromString(runTypeParam);
        if (runType == null) {
            if (logger.isErrorEnabled()) {
                logger.error("\n#getCurrent: runType is null");
            }
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
        switch (runType) {
        case BACKGROUND:
            /* Create PrimaryRequest object. */
            PrimaryRequest primaryRequest = new PrimaryRequest(compressedPrimaryRequest);

            /* Create Tracking object. */
            Tracking tracking = new Tracking(compressedTracking);

            Long maxObjects = (Long) primaryRequest.getOptionByName("maximumObjects").getValue();
            Long wait = (Long) primaryRequest.getOptionByName("primaryWaitThreshold").getValue();

            JsonObject options = buildOptionsObject(maxObjects, wait);

            String specificationType = primaryRequest.getSpecification().getType();
            EmfResponse emfResponse;

            /* Route to the upcoming or current activities service based on the specification type of the primaryRequest. */
            switch (specificationType) {
            case "eventManagementServiceSpecification":
                emfResponse = upcomingActivitiesBiSvc.nextPage(primaryRequest, options, tracking);
                break;
            case "monitorServiceSpecification":
                emfResponse = currentActivitiesBiSvc.nextPage(primaryRequest, options, tracking);
                break;
            default:
                logger.error("#nextPage: unrecognized service specification name={}",
                        BiServiceUtils.sanitize(specificationType));
                throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
            }

            return emfResponse.toActivitiesQueryResponse();
        case INTERACTIVE:
            MBeanServiceRequest request = new MBeanServiceRequest(compressedSecondaryRequest);
            MBeanServiceResponse mbSvcResponse = interactiveActivitiesMbSvc.queryResult(request);
            return mbSvcResponse.toActivitiesQueryResponse();
        default:
            if (logger.isErrorEnabled()) {
                logger.error("#getCurrent: unrecognized runType={}", runType.toString());
            }
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }

    /**
     * Same validation, decoding and routing as firstPage, calling previousPage on the chosen
     * background service.
     */
    @Override
    public ActivitiesQueryResponse previousPage(String runTypeParam,
            String compressedPrimaryRequest, String compressedSecondaryRequest,
            String compressedTracking) throws AdminException {
        if (runTypeParam == null || runTypeParam.isEmpty()) {
            throw new AdminException(
                    new Message(MessageKeys.MISSING_FIELD_VALUE, "runType").getMessage());
        }
        RunType runType = RunType.fromString(runTypeParam);
        if (runType == null) {
            if (logger.isErrorEnabled()) {
                logger.error("\n#getCurrent: bad runType={}", BiServiceUtils.sanitize(runTypeParam));
            }
            throw new AdminException(
                    new Message(MessageKeys.INVALID_FIELD_VALUE, "runType").getMessage());
        }
        switch (runType) {
        case BACKGROUND:
            // Create PrimaryRequest object.
            PrimaryRequest primaryRequest = new PrimaryRequest(compressedPrimaryRequest);

            // Create Tracking object.
            Tracking tracking = new Tracking(compressedTracking);

            Long maxObjects = (Long) primaryRequest.getOptionByName("maximumObjects").getValue();
            Long wait = (Long) primaryRequest.getOptionByName("primaryWaitThreshold").getValue();

            JsonObject options = buildOptionsObject(maxObjects, wait);

            String specificationType = primaryRequest.getSpecification().getType();
            EmfResponse emfResponse;

            // Route to the upcoming or current activities service based on the specification type of the primaryRequest.
            switch (specificationType) {
            case "eventManagementServiceSpecification":
                emfResponse = upcomingActivitiesBiSvc.previousPage(primaryRequest, options, tracking);
                break;
            case "monitorServiceSpecification":
                emfResponse = currentActivitiesBiSvc.previousPage(primaryRequest, options, tracking);
                break;
            default:
                logger.error("#previousPage: unrecognized service specification name={}",
                        BiServiceUtils.sanitize(specificationType));
                throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
            }

            return emfResponse.toActivitiesQueryResponse();
        case INTERACTIVE:
            MBeanServiceRequest request = new MBeanServiceRequest(compressedSecondaryRequest);
            MBeanServiceResponse mbSvcResponse = interactiveActivitiesMbSvc.queryResult(request);
            return mbSvcResponse.toActivitiesQueryResponse();
        default:
            if (logger.isErrorEnabled()) {
                logger.error("#getCurrent: unrecognized runType={}", runType.toString());
            }
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }

    /**
     * Takes no run type; routing depends only on the specification type of the decoded primary
     * request, as in the paging methods.
     */
    @Override
    public JsonObject release(String compressedPrimaryRequest, String compressedTracking) throws AdminException {
        PrimaryRequest primaryRequest = new PrimaryRequest(compressedPrimaryRequest);

        Tracking tracking = new Tracking(compressedTracking);

        String specificationType = primaryRequest.getSpecification().getType();

        /* Route to the upcoming or current activities service based on the specification type of the primaryRequest. */
        switch (specificationType) {
        case "eventManagementServiceSpecification":
            upcomingActivitiesBiSvc.release(primaryRequest, tracking);
            break;
        case "monitorServiceSpecification":
            currentActivitiesBiSvc.release(primaryRequest, tracking);
            break;
        default:
            logger.error("#release: unrecognized service specification name={}",
                    BiServiceUtils.sanitize(specificationType));
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }

        // Success is reported only when the service call returned without throwing, and the body
        // is always {"release":"success"}.
        return new JsonObject().set("release", "success");
    }

    /**
     * Reads runType and the events array from the request body. A runType that matches neither
     * constant yields INVALID_FIELD_VALUE.
     */
    @Override
    public JsonObject terminate(JsonObject requestBody) throws AdminException {
        RunType runType = RunType
                .fromString(JsonUtils.getValidString(requestBody, "runType", true));
        if (runType == null) {
            if (logger.isErrorEnabled()) {
                logger.error("\n#getCurrent: runType is null");
            }
            throw new AdminException(
                    new Message(MessageKeys.INVALID_FIELD_VALUE, "runType").getMessage());
        }
        // The events array is read before branching, so it is fetched for background requests too,
        // even though that branch does not use it.
        JsonArray eventArray = JsonUtils.getValidJsonArray(requestBody, "events", true);
        switch (runType) {
        // Background termination performs no action and returns a fixed message under "result".
        case BACKGROUND:
            return new JsonObject().set("result",
                    "terminate for background activities not yet implemented in this API");
        case INTERACTIVE:
            try {
                // Need to transform key names to those MBean service expects.
                for (Object obj : eventArray) {
                    JsonObject event = (JsonObject) obj;
                    String requestId = (String) event.remove(EVENT_ID);
                    JsonObject dispatcher = event.getObject("dispatcher");
                    String dispatcherName = dispatcher.getString(DISPATCHER_NAME);
                    event.remove("dispatcher");
                    event.put("DispatcherName", dispatcherName);
                    event.put("RequestID", requestId);
                }
            } catch (Exception e) {
                throw new AdminException(
                        new Message(MessageKeys.INVALID_FIELD_VALUE, "events").getMessage());
            }
            // The rewritten array goes to the MBean service, and its response array is returned
            // under "result".
            JsonArray responseArray = interactiveActivitiesMbSvc
                    .cancelInteractiveActivities(eventArray);
            return new JsonObject().set("result", responseArray);
        default:
            throw new AdminException(
                    new Message(MessageKeys.INVALID_FIELD_VALUE, "runType").getMessage());
        }
    }

    /**
     * Validates and packs the paging settings into the options object the EMF services receive:
     * page size must be at least 1, and wait may be absent, zero or positive.
     */
    private JsonObject buildOptionsObject(Long pageSize, Long wait) throws AdminException {
        // A null page size or one below 1, such as 0, fails with INVALID_FIELD_VALUE naming
        // maxObjects.
        if (pageSize == null || pageSize.intValue() < 1) {
            logger.error(
                    "#buildOptionsObject: pageSize is required and must be non-zero. Received value={}",
                    pageSize);
            throw new AdminException(
                    new Message(MessageKeys.INVALID_FIELD_VALUE, "maxObjects").getMessage());
        }
        if (wait != null && wait.intValue() < 0) { // wait only needs to be non-negative. Does not need to be non-zero.
            logger.error("#buildOptionsObject: wait must be >= 0 if specified. Received value={}",
                    wait);
            throw new AdminException(
                    new Message(MessageKeys.INVALID_FIELD_VALUE, "wait").getMessage());
        }
        JsonObject optionsObject = new JsonObject();
        optionsObject.put("maximumObjects", pageSize);
        // An absent wait becomes 0, and wait is stored as Integer while page size stays Long. For
        // pageSize 15 and wait null the result is {"maximumObjects":15,"primaryWaitThreshold":0}.
        int primaryWaitThreshold = wait == null ? 0 : wait.intValue();
        optionsObject.put("primaryWaitThreshold", Integer.valueOf(primaryWaitThreshold));

        return optionsObject;
    }
}
