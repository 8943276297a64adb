/*
 * Serves activity and schedule status operations for one HTTP request. Each public *Impl method
 * reads a JSON body or an ID, builds a provider bound to the stored servlet request, and wraps the
 * provider's JSON or result in a 200 Response. Query methods first validate "type" and the
 * optional "secondaryRequest" against Constants enums. They then choose a provider by type and
 * dispatch to a primary, paging or release call through getQueryResult. Hold, release, cancel and
 * update actions go through UpcomingActivityProvider over a BiBus built from a SoapContext of the
 * request. Cancelling current interactive activities is the exception and uses
 * InteractiveActivityProvider.
 */
package com.ibm.bi.admin.resources.status;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.AsyncSoapContext;
import com.ibm.bi.admin.core.utils.Constants;
import com.ibm.bi.admin.resources.status.providers.CurrentActivityProvider;
import com.ibm.bi.admin.resources.status.providers.IStatusProvider;
import com.ibm.bi.admin.resources.status.providers.InteractiveActivityProvider;
import com.ibm.bi.admin.resources.status.providers.PastActivitySearchProvider;
import com.ibm.bi.admin.resources.status.providers.ScheduleCMProvider;
import com.ibm.bi.admin.resources.status.providers.ScheduleSearchProvider;
import com.ibm.bi.admin.resources.status.providers.UpcomingActivityProvider;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StatusResource is a service that provides the ability to manage activities.
 */
public class StatusResourceImpl
{
    /**
     * The servlet request this instance serves; every SoapContext, AsyncSoapContext and
     * request-based provider created here is built from it, so one instance belongs to one
     * request.
     */
    private HttpServletRequest m_request;
    
    private final static Logger logger = LoggerFactory.getLogger(StatusResourceImpl.class);

    public StatusResourceImpl(final HttpServletRequest request)
    {
        m_request = request;
    }
    
    /*-----------------------------------
     * Activities Request Implementations
     -----------------------------------*/
    
    /**
     * Get activities of the requested type with given request content.
     */
    public Response queryActivitiesImpl(final JsonObject content)
    {
        logger.debug("queryActivities entered, content : " + content);
        try
        {
            // Type is checked before secondaryRequest, so a body with both fields invalid reports
            // the type error first.
            final String type = parseActivityRequestsType(content);
            logger.debug("queryActivities entered, type : " + type);
            
            final String secondaryRequest = parseSecondaryRequest(content);
            logger.debug("queryActivities, secondaryRequest : " +  secondaryRequest);
            
            // Any ActivityType constant without a provider case ends in an exception here rather
            // than a null provider.
            final IStatusProvider scheduleSearchProvider = getActivitiesProvider(type);
            final JsonObject resp = getQueryResult(scheduleSearchProvider, secondaryRequest, content);
            
        	  return Response.ok(resp).build();
        }
        catch(Exception ex)
        {
            // Every failure, including the HTTP 400 raised by the parse helpers, reaches the
            // caller rewrapped as an AdminException.
            throw new AdminException(ex);
        }
    }
    
    /**
     * Cancel the activity with the given event ID.
     */
    public Response cancelActivityImpl(final String eventId)
    {
        logger.debug("cancelActivity entered, content : " + eventId);
        final JsonObject resp = new JsonObject();
        try
        {
            // Action calls use a plain SoapContext; getActivitiesProvider uses AsyncSoapContext
            // for the upcoming and current query providers.
            final SoapContext soapContext = new SoapContext(m_request);
            // The BiBus is rooted at "/" and is created fresh for each call; nothing is cached
            // between calls.
            final BiBus biBus = new BiBus(soapContext, "/"); //$NON-NLS-1$            
            final UpcomingActivityProvider provider = new UpcomingActivityProvider(biBus);
            provider.cancelEvent(eventId);
            
            resp.put("cancelEvent", "success");
            return Response.ok(resp).build();
        }
        catch(Exception ex)
        {
            throw new AdminException(ex);
        }
    }
    
    /**
     * Extract request content from body, then cancel activity with the given list of activities.
     * Current interactive activities are handled differently.
     */
    public Response cancelActivitiesImpl(final JsonObject content)
    {
        logger.debug("cancelActivities entered, content : " + content);
        final JsonObject resp = new JsonObject();
        try
        {
            final String type = parseActivityRequestsType(content);
            // The "activities" array is passed to the provider as it is; this method does not
            // check that it is present or non-empty.
            final JsonArray eventIds = content.getArray("activities");
            // The constant is on the left of equals, and type has already been validated. Only the
            // current-interactive type goes to InteractiveActivityProvider, which takes the raw
            // request instead of a BiBus.
            if (Constants.ACTIVITIES_TYPE_CURRENT_INTERACTIVE.equals(type))
            {
                // Handling current interactive activities
                final InteractiveActivityProvider provider = new InteractiveActivityProvider(m_request);
                provider.cancelInteractiveActivities(eventIds);
            }
            else
            {
                // Handling all the other activity types
                final SoapContext soapContext = new SoapContext(m_request);
                final BiBus biBus = new BiBus(soapContext, "/"); //$NON-NLS-1$            
                final UpcomingActivityProvider provider = new UpcomingActivityProvider(biBus);
                provider.cancelEvents(eventIds);
            }
            resp.put("cancelEvents" , "success");
            return Response.ok(resp).build();
        }
        catch(Exception ex)
        {
            throw new AdminException(ex);
        }
    }
    
    /*---------------------------
     * Common Implemnentation
     *---------------------------*/
    
    /**
     * Utility to get activities request type.
     */
    private String parseActivityRequestsType(final JsonObject requestPayload)
    {        
        // A missing "type" yields null, which isValidActivityType rejects, so absent and unknown
        // types both end in HTTP 400.
        final String type = requestPayload.getString("type");
        if (isValidActivityType(type))
        {            
            return type;
        }
        else
        {
            final String errorMsg = "Unsupported activity type: " + type;
            // The 400 carries INVALID_FIELD_VALUE naming the field "type", and the AdminException
            // holds the offending value for logs.
            throw new HttpException(400, new AdminException(errorMsg), new Message(MessageKeys.INVALID_FIELD_VALUE, "type"));
        }
    }
    
    /**
     * Utility  to get secondary request value.
     */
    private String parseSecondaryRequest(final JsonObject requestPayload)
    {
        logger.debug("parseSecondaryRequest requestPayload: {}", requestPayload);
        // When the key is absent the request is a primary query. When the key is present but its
        // value is null or unknown, the result is HTTP 400.
        if (requestPayload.containsKey("secondaryRequest"))
        {
            final String secondaryRequest = requestPayload.getString("secondaryRequest");
            if (isValidSecondaryRequest(secondaryRequest))
            {
                return secondaryRequest;
            }
            else
            {
                final String errorMsg = "Invalid secondaryRequest value: " + secondaryRequest;
                throw new HttpException(400, new AdminException(errorMsg), new Message(MessageKeys.INVALID_FIELD_VALUE, "secondaryRequest"));
            }
        }
        logger.debug("requestPayload for secondaryRequest does not include \"secondaryRequest\"");
        // The empty string is the sentinel that getQueryResult reads as "no secondary request, run
        // the primary query".
        return "";
    }
    
    /**
     * Utility  to validate activity request type value.
     */
    private static boolean isValidActivityType(final String type) {
        try{
            // Enum.valueOf never returns null. It either returns the matching constant or throws,
            // so the result is true exactly when the name matches a constant, case-sensitively.
            // For example, "past" passes, while "Past" and null are caught and give false.
            return Constants.ActivityType.valueOf(type) != null;
        }
        catch(Exception ex){
            return false;
        }
    }
    
    /**
     * Utility  to validate secondary request value.
     */
    private static boolean isValidSecondaryRequest(final String secondaryRequest){
        try{
            // Same valueOf rule as isValidActivityType. For example, "nextPage" passes, and any
            // other spelling returns false.
            return Constants.SecondaryRequest.valueOf(secondaryRequest) != null;
        }
        catch(Exception ex){
            return false;
        }
    }
    
    /**
     * Utility  to get activities providor.
     */
    private IStatusProvider getActivitiesProvider(final String type) {
        IStatusProvider provider = null;
        try {
            // Maps each validated type to its provider. The upcoming and current providers need a
            // BiBus, while the past and interactive providers build their own access from the
            // request.
            switch (Constants.ActivityType.valueOf(type))
            {
                case upcoming:
                {
                    final SoapContext soapContext = new AsyncSoapContext(m_request);
                    final BiBus biBus = new BiBus(soapContext, "/");
                    provider = new UpcomingActivityProvider(biBus);
                    break;
                }
                case current:
                {
                    final SoapContext soapContext = new AsyncSoapContext(m_request);
                    final BiBus biBus = new BiBus(soapContext, "/");
                    provider = new CurrentActivityProvider(biBus);
                    break;
                }
                case past:
                    provider = new PastActivitySearchProvider(m_request);
                    break;
                case interactive:
                    provider = new InteractiveActivityProvider(m_request);
                    break;
                // Reached only for ActivityType constants other than the four listed. The
                // HttpException thrown here is itself caught below and rewrapped.
                default:
                    final String errorMsg = "Cannot parse the type : " + type;
                    throw new HttpException(400, new AdminException(errorMsg), new Message(MessageKeys.INVALID_FIELD_VALUE, "type"));
            }
            return provider;
        } catch (Exception ex) {
            // Wraps every failure in AdminException, including the 400 from the default branch, so
            // callers see AdminException, not HttpException.
            throw new AdminException(ex);
        }
    }
    
    /**
     * Utility  to get query result.
     */
    private JsonObject getQueryResult(final IStatusProvider provider, final String secondaryRequest, final JsonObject content){
        // If the provider or secondaryRequest is null, the caller gets this empty object and no
        // provider call is made.
        JsonObject resp = new JsonObject();
        
        if (provider != null && secondaryRequest != null){
            if ("".equals(secondaryRequest)){
                resp = provider.queryResult(content);
            } else {
                // valueOf is safe here only because callers pass values already checked by
                // parseSecondaryRequest; an unchecked value would throw IllegalArgumentException.
                switch (Constants.SecondaryRequest.valueOf(secondaryRequest)){
                    case nextPage:
                        resp = provider.queryNextPage(content);
                        break;
                    case previousPage:
                        resp = provider.queryPreviousPage(content);
                        break;
                    case firstPage:
                        resp = provider.queryFirstPage(content);
                        break;
                    case lastPage:
                        resp = provider.queryLastPage(content);
                        break;
                    // Release returns a fixed {"release":"success"} instead of provider data.
                    case release:
                    {
                        provider.release(content);
                        resp.put("release","success");
                        break;
                    }
                    // Any other SecondaryRequest constant returns the empty object unchanged.
                    default:
                        break;
                }
            }
        }
        return resp;
    }
    
    /*----------------------------------------
     * Upcoming Activities Request Implementations
     -----------------------------------------*/
    
    public Response holdActivityImpl(final String eventId) 
    {
        logger.debug("holdActivity entered, content : " + eventId);
        final JsonObject resp = new JsonObject();
        try
        {
            final SoapContext soapContext = new SoapContext(m_request);
            final BiBus biBus = new BiBus(soapContext, "/");
            
            final UpcomingActivityProvider provider = new UpcomingActivityProvider(biBus);
            provider.holdEvent(eventId);
            
            resp.put("holdEvent","success");
            return Response.ok(resp).build();
        } 
        catch(Exception ex) 
        {
            throw new AdminException(ex);
        }
    }
    
    /**
     * Batch form of hold, taking IDs from the body's "activities" array.
     */
    public Response holdActivitiesImpl(final JsonObject content)
    {
        logger.debug("holdActivities entered, content : " + content);
        final JsonObject resp = new JsonObject();
        try 
        {            
            final JsonArray eventIds = content.getArray("activities");

            final SoapContext soapContext = new SoapContext(m_request);
            final BiBus biBus = new BiBus(soapContext, "/");
            
            final UpcomingActivityProvider provider = new UpcomingActivityProvider(biBus);
            provider.holdEvents(eventIds);
            
            resp.put("holdEvents" , "success");
            return Response.ok(resp).build();
        } 
        catch(Exception ex) 
        {
            throw new AdminException(ex);
        }
    }

    /**
     * Releases one held upcoming event by ID; the provider is built the same way as for hold.
     */
    public Response releaseActivityImpl(final String eventId) 
    {
        logger.debug("releaseActivity entered, content : " + eventId);
        final JsonObject resp = new JsonObject();
        try
        {
            final SoapContext soapContext = new SoapContext(m_request);
            final BiBus biBus = new BiBus(soapContext, "/");
            
            final UpcomingActivityProvider provider = new UpcomingActivityProvider(biBus);
            provider.releaseEvent(eventId);
            
            resp.put("releaseEvent","success");
            return Response.ok(resp).build();
        } 
        catch(Exception ex) 
        {
            throw new AdminException(ex);
        }
    }

    /**
     * Batch form of release, taking IDs from the body's "activities" array.
     */
    public Response releaseActivitiesImpl(final JsonObject content) 
    {
        logger.debug("releaseActivities entered, content : " + content);
        final JsonObject resp = new JsonObject();
        try 
        {
            final JsonArray eventIds = content.getArray("activities");
            
            final SoapContext soapContext = new SoapContext(m_request);
            final BiBus biBus = new BiBus(soapContext, "/");
            
            final UpcomingActivityProvider provider = new UpcomingActivityProvider(biBus);
            provider.releaseEvents(eventIds);

            resp.put("releaseEvents" , "success");
            return Response.ok(resp).build();
        } 
        catch(Exception ex) 
        {
            throw new AdminException(ex);
        }

    }
    
    /**
     * Unlike the other action methods, this one has no try/catch, so provider exceptions propagate
     * unwrapped through the declared throws clause.
     */
    public Response updateActivitiesImpl(final JsonObject content) throws Exception
    {
        logger.debug("updateActivities entered, content : " + content);
        final JsonObject resp = new JsonObject();

        final JsonArray eventIds = content.getArray("activities");

        final SoapContext soapContext = new SoapContext(m_request);
        final BiBus biBus = new BiBus(soapContext, "/");

        final UpcomingActivityProvider provider = new UpcomingActivityProvider(biBus);
        provider.updateEvents(eventIds);

        resp.put("updateEvents" , "success");
        return Response.ok(resp).build();    
    }
    
    /*-----------------------------------
     * Activities Summary Implemenatations
     -----------------------------------*/
    
    /**
     * Get overview of past, current, interactive, or uppcoming activities.
     */
    public Response queryActivitiesSummaryImpl(final JsonObject content)
    {
        logger.debug("queryActivitiesSummary entered, content : " + content);
        JsonObject resp = new JsonObject();
        
        // Not inside a try block, so the HTTP 400 from parsing propagates as an HttpException
        // rather than an AdminException.
        final String type = parseActivityRequestsType(content);
        logger.debug("queryActivities entered, type : " + type);
        
        // secondaryRequest is validated, so a bad value still yields 400, but it does not change
        // the summary call.
        final String secondaryRequest = parseSecondaryRequest(content);
        logger.debug("queryActivities, secondaryRequest : " +  secondaryRequest);
        
        // Provider creation failures arrive as AdminException from getActivitiesProvider.
        final IStatusProvider scheduleSearchProvider = getActivitiesProvider(type);
        if (scheduleSearchProvider != null) 
        {
            resp = scheduleSearchProvider.querySummary(content);
        }
        return Response.ok(resp).build();
        
    }
    
    /*--------------------------------
     * Schedules Request Implementations
     --------------------------------*/
    
    /**
     * Get schedules with specific criteria.
     */
    public Response querySchedulesImpl(final JsonObject content)
    {
        logger.debug("querySchedules entered, content : " + content);
        // Schedule queries have no type field; the provider is always ScheduleSearchProvider, and
        // paging goes through the same getQueryResult dispatch.
        final String secondaryRequest = parseSecondaryRequest(content);
        logger.debug("querySchedules, secondaryRequest : " +  secondaryRequest);
        
        final IStatusProvider scheduleSearchProvider = new ScheduleSearchProvider(m_request);
        final JsonObject resp = getQueryResult(scheduleSearchProvider, secondaryRequest, content);
        
        return Response.ok(resp).build();
    }
    
    /**
     * Get overview for schedules.
     */
    public Response queryScheduleSummaryImpl(final JsonObject content)
    {
        
        logger.debug("queryScheduleSummary entered, content : " + content);
        // As in the activities summary, secondaryRequest is validated but not used for the
        // summary.
        final String secondaryRequest = parseSecondaryRequest(content);
        logger.debug("querySchedules, secondaryRequest : " +  secondaryRequest);
        final IStatusProvider scheduleSearchProvider = new ScheduleSearchProvider(m_request);
        final JsonObject resp = scheduleSearchProvider.querySummary(content);
        return Response.ok(resp).build();
        
    }
    
    /*---------------------------------------------------
     * Change Schedule Credential or Owner Implemenations
     ---------------------------------------------------*/
    
    /**
     * change the owner or credential of a schedule
     */
    public Response changeScheduleCredentialImpl(final String id, final JsonObject body) throws Exception
    {
        logger.debug("change schedule credential entered, id = " + id + ", body = " + body);
        final SoapContext soapContext = new SoapContext(m_request);
        final BiBus biBus = new BiBus(soapContext, "/"); //$NON-NLS-1$

        ScheduleCMProvider provider = new ScheduleCMProvider(biBus);
        boolean result;
        String credentialID = body.getString("credential");
        String ownerID = body.getString("owner");
        // With neither field present the request is rejected with HTTP 400 and NO_OWNER_ID.
        if (credentialID == null && ownerID == null){
             throw new HttpException(400, new Message(MessageKeys.NO_OWNER_ID));
        }
        // Credential takes precedence. For example, {"credential":"c1","owner":"o1"} updates only
        // the credential, and "o1" is ignored.
        if (credentialID != null){
            result = provider.scheduleUpdate(id, credentialID, "credential");
        }else{
            result = provider.scheduleUpdate(id, ownerID, "owner");
        }
            
        // The response entity is the provider's boolean result, not a JSON object.
        return Response.ok(result).build();
    } 
}
