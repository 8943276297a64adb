package com.ibm.bi.report.handler.getspec;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.exceptions.InternalErrorException;
import com.ibm.bi.report.exceptions.messages.ReportServiceMessageKeys;
import com.ibm.bi.report.exceptions.messages.ReportServiceMessages;
import com.ibm.bi.report.handler.RestApiHandlerBase;
import com.ibm.bi.report.handler.RestApiResponder;
import com.ibm.bi.report.utilities.BusRequestContext;
import com.ibm.bi.report.utilities.QuerySpecCM;
import com.ibm.bi.report.utilities.ReportServiceConfig;
import com.ibm.bi.report.utilities.UserCapabilities;
import com.ibm.bi.report.utilities.Util;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ReportService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report service GET methods service handler class.
 * 
 */
public class GetSingleReportHandler extends RestApiHandlerBase
{
    
    /** The handler method. */
    private static String HANDLERMETHOD = "getSingleReport";
    /** The GETSTUBBED context parameter name.  */
    public static String CONTEXT_GETSTUBBED = "getStubbed";
    /** The RSG context parameter name.  */
    public static String CONTEXT_RSG = "routingServerGroup";
    
    /** The trace object of the logging facility. */
    private final static Logger LOGGER  =  LoggerFactory.getLogger(GetSingleReportHandler.class);
    
    /**
     * The request handler's constructor.
     * 
     * @param  servletRequest The servlet HTTP request.
     * @param  servletResponse The servlet HTTP response.
     * @param  request The JAX-RS request .
     * @param  baseURL The base URL of the Report service.
     */
    public GetSingleReportHandler(HttpServletRequest servletRequest,
            HttpServletResponse servletResponse,
            Request request,
            String baseURL)
    {
        super(servletRequest, servletResponse, request, baseURL);
    }

    /**
     * Implements REST report service get() for single report methods. The request is
     * processed through the BI bus and the response is converted from SOAP to JSON.
     * 
     * @param searchPath  The search path
     * @param productLanguage The product language
     * @return The JAX-RS service response
     */
    public Response getSingleReport(String searchPath,
            String productLanguage)
    {
        // Set only in RS consumer mode, after the viewer check passes; the responder reads it back
        // from the context to decide whether to stub the spec.
        boolean getStubbedReportSpec = false;
        Locale locale = new Locale(productLanguage);
        
        UserCapabilities userCapabilities = new UserCapabilities(servletRequest);
        
        //RS consumer mode requires the viewer capability and returns a stubbed spec.
        if (Util.useRsConsumerMode(servletRequest)){
            // A consumer-mode user without the viewer capability gets 400 before any bus or
            // content store call is made.
            if (!userCapabilities.canUseNorbeviaViewer()){
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            
            getStubbedReportSpec = true;
        }

        // Reset the routing server group on the bus.
        BusRequestContext busRequestContext = getBusRequestContext();
        // Cleared before the first bus is created so the content store lookups carry no server
        // group; a group is set later only from the report's own properties.
        busRequestContext.setRoutingServerGroup(null);

        // Reset the bus tracking header.
        busRequestContext.setBusTracking(null);
        
        QuerySpecCM querySpec = new QuerySpecCM(busRequestContext);

        // Flags
        boolean detailedErrors = userCapabilities.canReceiveDetailedErrors();

        // Default status, kept only if neither the cache check nor the responder replaces the
        // builder.
        Response.ResponseBuilder responseBuilder = Response.status(Response.Status.INTERNAL_SERVER_ERROR);
    
        try
        {
            BiBus bus  = createBiBus();
        
            String routingServerGroup        = Util.getRoutingServerGroup(servletRequest);
    
            List<String> properties = new ArrayList<String>();
            properties.add("modificationTime");
            properties.add("base");
            // The report's routingServerGroup property is fetched only when the request names no
            // group, because a group from the request takes precedence.
            if (!Util.containsString(routingServerGroup))
            {
                properties.add("routingServerGroup");
            }
            
            // fetch the CM properties of the report, using the cache where possible
            JsonArray data = querySpec.getCMPropertiesCached(bus, searchPath, properties, null);
            // A null or empty result means the path did not resolve; the exception lands in the
            // catch below and becomes a 500 text response.
            if ((data == null) || data.isEmpty())
            {
                throw new InternalErrorException(
                        ReportServiceMessages.getMessage(ReportServiceMessageKeys.FAILED_RETRIEVING_CMPROPERTIES, locale, searchPath)
                        );
            }
            
            // Only the first entry is used.
            JsonObject reportProperties = (JsonObject) data.get(0);
            // if the base property is available report is shortcut to original ....
            JsonArray baseProp = reportProperties.getArray("base");
            // A non-null base marks the path as a shortcut. The shortcut's tag must be read before
            // the second lookup, which replaces the tag held by querySpec.
            if (baseProp != null)
            {
                // then refetch the properties of the original report
                EntityTag etag1 = querySpec.getCMETag(); // keep tag from shortcut
                properties.clear();
                properties.add("modificationTime");
                if (!Util.containsString(routingServerGroup))
                {
                    properties.add("routingServerGroup");
                }
                
                // From here on searchPath names the original report, so the spec query below goes
                // to the original, not the shortcut.
                searchPath = Util.getSearchPathFromId(RestApiHandlerBase.getProperty(baseProp, "id"));
                data = querySpec.getCMPropertiesCached(bus, searchPath, properties, null);
                if ((data == null) || data.isEmpty())
                {
                    throw new InternalErrorException(
                            ReportServiceMessages.getMessage(ReportServiceMessageKeys.FAILED_RETRIEVING_CMPROPERTIES, locale, searchPath)
                            );
                }
                // combine the shortcut etag with the original's etag
                String etag2 = etag1 != null ? etag1.getValue() : null;
                // The combined tag changes when either the shortcut or the original changes, so an
                // edit to either invalidates a client's cached copy. If the shortcut had no tag,
                // null is passed in its place.
                String checksum = Util.getChecksum(etag2, querySpec.getCMETag().getValue());
                querySpec.setCMETag(new EntityTag(checksum)); 
                reportProperties = (JsonObject) data.get(0);
            }
            
            // no routing server group given, so take it from the report properties
            if (!Util.containsString(routingServerGroup))
            {
                routingServerGroup = RestApiHandlerBase.getProperty(reportProperties, "routingServerGroup");             
                if (Util.containsString(routingServerGroup))
                {      
                    //Recreate the BIBus client so that it routes to the report's server group.
                    busRequestContext.setRoutingServerGroup(routingServerGroup);
                    // The bus sends the SOAP context's header, which does not follow the context
                    // object, so the group is set on the SOAP context too.
                    soapContext.setRoutingServerGroup(routingServerGroup);
                    bus = createBiBus();
                }
            }

            boolean cached = false;
            // answer from the client's cache if the entity tag still matches
            if (querySpec.getCMETag() != null)
            {               
                // Returns a builder when the client's copy still matches the tag, such as a 304
                // for a matching If-None-Match, and null otherwise.
                Response.ResponseBuilder builder = request.evaluatePreconditions(querySpec.getCMETag());
                if (builder != null)
                {
                    builder = builder.cacheControl(Util.createCC());
                    // A cached answer skips the report service query entirely, but it still
                    // carries the tag.
                    responseBuilder = builder.tag(querySpec.getCMETag());
                    cached = true;
                }
            }
            
            if (!cached)
            {        
                RestApiResponder.ServiceResponse getSingleReportResponse =
                        getReportSpecFromCM(bus, reportProperties, searchPath);
                JsonObject responderContext = new JsonObject();
                // These two keys are exactly what GetSingleReportResponder reads back from the
                // context.
                responderContext.put(CONTEXT_GETSTUBBED, getStubbedReportSpec);
                responderContext.put(CONTEXT_RSG, routingServerGroup);
                RestApiResponder responder = getResponder(querySpec.getCMETag(), HANDLERMETHOD, responderContext);
                responseBuilder = responder.processResponse(responseBuilder, getSingleReportResponse, servletRequest, 
                        soapContext, baseURL, ReportService.Function.query);
            }
        }
        catch(Exception e)
        {
            // Every failure ends as 500 text/plain. The call stack is appended only for users
            // allowed detailed errors.
            responseBuilder =
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()
                            + (detailedErrors ? "\r\n" + Util.printCallStack(e) : "")).type(
                            "text/plain");
        }
        
        return responseBuilder.build();
    }

    /**
     * Try to retrieve the specification from the report service.
     *
     * @param bus The Bi Bus.
     * @param reportProperties The report properties.
     * @param searchPath The search path.
     * @return The JAX-RS service response.
     * @throws Exception The exception.
     */
    private RestApiResponder.ServiceResponse getReportSpecFromCM(
            BiBus bus,
            JsonObject reportProperties,
            String searchPath) 
            throws Exception
    {      
        // The type decides whether the report service is queried at all.
        String type = RestApiHandlerBase.getProperty(reportProperties, "type");
        
        if (Util.isSupportedObjectType(type))
        {
            // Get the report object spec.
            JsonObject reportObject = (JsonObject)
                    bus.reportService.query(
                            searchPath, 
                            ReportServiceConfig.getInstance().getPrimaryWaitThreshold(),
                            ReportServiceConfig.getInstance().getSecondaryWaitThreshold());
            
            return new RestApiResponder.ServiceResponse(reportObject, bus.reportService.getSoapResponse());
        }
        else
        {
            // Unsupported types fail before any report service call, and the message names the
            // search path.
            throw new InternalErrorException("Object type of \"" + searchPath + "\" is not supported.");
        }
    }

    /**
     * Supplies the responder that strips tracking, caches and optionally stubs the spec.
     */
    @Override
    protected RestApiResponder getResponder(EntityTag etag, String method, Object context) {
        return new GetSingleReportResponder(etag, method, context);
    }
}
