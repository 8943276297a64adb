/*
 * Reports whether a service answers by fetching a dispatcher path through the base class's
 * getCAResourceAsString and reducing the result to a small JSON object with service and status
 * fields. Only mobileService, matched ignoring case, is accepted unless isForTest() is true; other
 * names get 400. A 200 reply whose body starts with a fixed XML prefix counts as available, any
 * other 200 as unavailable, and a non-200 status as unknown. Exceptions become 500 with the
 * exception message.
 */
package com.ibm.bi.configweb;

import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * REST APIs for access Configuration Servers.
 * 
 */
@Path("/servers")
@Api(value="ConfigServersResource", description="Servers configuration APIs")
public class ConfigServersResource extends BaseConfigResource
{
    private static final Logger LOG = LoggerFactory.getLogger(ConfigServersResource.class);

    public static final String MOBILE_SERVICE_NAME = "mobileService";
    /**
     * buildCheckURL appends "/" and the service name to this prefix, for example
     * "/bi/v1/disp/mobileService".
     */
    public static final String DISP_URL_PATH = "/bi/v1/disp";
    
    /**
     * Keys of the JSON object built by createServerStatusResp.
     */
    public static final String RESP_PROP_STATUS = "status";
    public static final String RESP_PROP_SERVICE = "service";
    
    /**
     * The three status values this resource can report.
     */
    public static final String SERVICE_STATUS_AVAILABLE = "available";
    public static final String SERVICE_STATUS_UNAVAILABLE = "unavailable";
    public static final String SERVICE_STATUS_UNKNOWN = "unknown";
    
//@formatter:off
    /**
    Sample:

        {
            "service":"mobileService",
            "status":"available"
        }

    */
//@formatter:on


    //for test only
    protected String sTestServiceName = "";
    
    public ConfigServersResource()
    {
        super();
    }
    
    
    @GET
    @Path("/status/service")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            httpMethod="GET",
            value="getServicesStatus",
            response=Response.class,
            notes = "Get status of the specified service. Currently, we only support 'mobileService'. The status could be: available, unavailable, unknown"
                     + "\n\nSample response:"
                     + "\n&nbsp;&nbsp;{"
                     + "\n&nbsp;&nbsp;&nbsp;&nbsp;\"service\":\"" + MOBILE_SERVICE_NAME + "\",\r\n"
                     + "&nbsp;&nbsp;&nbsp;&nbsp;\"status\":\"" + SERVICE_STATUS_AVAILABLE + "\"\r\n"
                     + "&nbsp;&nbsp;}",
            produces="application/json"
        )
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "Succeed"), 
        @ApiResponse(code = 400, message = "Bad request"), 
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    public Response getServicesStatus(
        @ApiParam(value = "service name", required = false)
        @QueryParam(value="service") String service)
    {
        // Newline, carriage return and tab characters become "_" before logging, so a value like
        // "a\nb" is logged as "a_b" and cannot start a new log line; null stays null.
        String logservice = service == null ? null : service.replaceAll("[\n\r\t]", "_");
        LOG.info("processing getServicesStatus() - service is {}", logservice);
        Response response = null;

        // The name check ignores case, so "MobileService" passes; in test mode any value falls
        // through, and a null name becomes the path "/bi/v1/disp/null".
        if(StringUtils.isBlank(service) || !service.equalsIgnoreCase(MOBILE_SERVICE_NAME))
        {
            if(!isForTest())
            {
                LOG.error("getServicesStatus - Service name '{}' is empty or not supported, return 400. ", logservice);
                return buildFailedResponse(Response.Status.BAD_REQUEST);
            }
        }
        
        try
        {
            // The URL uses the caller's spelling, e.g. "MOBILESERVICE" gives
            // "/bi/v1/disp/MOBILESERVICE".
            response = getCAResourceAsString(buildCheckURL(service));
            int status = response.getStatus();
            
            if(status == Response.Status.OK.getStatusCode())
            {
                // The entity is cast to String; if it is of another type, the ClassCastException
                // lands in the catch below as a 500.
                String respStr = (String) response.getEntity();
                LOG.debug("getServicesStatus - return resp: \n{}\n\n", respStr);
                
                // Only a body that begins with the literal "<response status=" counts as
                // available; an empty or different 200 body is reported as unavailable.
                if(respStr != null && respStr.startsWith("<response status="))
                {
                    // The reply always names MOBILE_SERVICE_NAME, not the caller's spelling of the
                    // service.
                    return buildResponse(createServerStatusResp(SERVICE_STATUS_AVAILABLE, MOBILE_SERVICE_NAME));
                }
                else
                {
                    return buildResponse(createServerStatusResp(SERVICE_STATUS_UNAVAILABLE, MOBILE_SERVICE_NAME));
                }
            }
            else
            {
                // A non-200 status from the check is still answered through buildResponse, with
                // the status field set to unknown.
                return buildResponse(createServerStatusResp(SERVICE_STATUS_UNKNOWN, MOBILE_SERVICE_NAME));
            }
        }
        catch (Exception e)
        {
            // Any failure of the fetch or of reading the entity is reported as 500 with the
            // exception message.
            response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
            LOG.error("getServicesStatus() - failed to get service {} status , ",logservice, e);
            return response;
        }
    }

    /**
     * build the check url, used by getServicesStatus
     */
    protected String buildCheckURL(String serviceName) throws Exception
    {
        // The name is appended as given, with nothing added between it and the prefix other than
        // "/".
        return DISP_URL_PATH + "/" + serviceName;
    }

    /**
     * Builds the reply object with the service and status keys; the caller passes the fixed
     * service name.
     */
    private JsonObject createServerStatusResp(String status, String service)
    {
        JsonObject resp = new JsonObject();
        resp.put(RESP_PROP_SERVICE, service);
        resp.put(RESP_PROP_STATUS, status);
        return resp;
    }
}
