/*
 * Relays a debug request to the path given in testurl through a REST client from the base class,
 * optionally marks it as trusted for a service name, and returns the downstream HTTP status. GET
 * and the array POST also return the response body. Every handler checks configdbgEnabled first
 * and answers 403 while it is false. The no-argument constructor reads the flag from the
 * com.ibm.bi.config.debug system property, and switchDebugFeature can change it later. Each
 * handler opens its own client in try-with-resources, sets headers, calls makeTrusted before
 * sending if asked, and maps the status code back through Status.fromStatusCode; exceptions become
 * 500 with the exception message.
 */
package com.ibm.bi.configweb;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * REST APIs for debugging purpose.
 * These APIs are disabled unless the system property com.ibm.bi.config.debug is set to true.
 * 
 */
@Path("/configdbg")
@Api(value="ConfigDebugResource", description="Provide REST APIs for debug purpose")
public class ConfigDebugResource extends BaseConfigResource
{
    private static final Logger LOG = LoggerFactory.getLogger(ConfigDebugResource.class);
    
    /**
     * Shared gate read by all five endpoints; its default of false means an instance refuses every
     * request until something sets it.
     */
    protected boolean configdbgEnabled = false;
    
    public ConfigDebugResource()
    {
        super();
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case; a missing or other value keeps the endpoints disabled. The property is read once
        // here, so setting it after construction has no effect on this instance.
        configdbgEnabled = Boolean.getBoolean("com.ibm.bi.config.debug");
    }
    /**
     * The flag is not read from the system property on this path, so it stays false until
     * switchDebugFeature is called.
     */
    public ConfigDebugResource(boolean bTest)
    {
        super(bTest);
    }
    
    public void switchDebugFeature(boolean bEnable)
    {
        // Overrides whatever the system property gave, for all later calls on this instance.
        configdbgEnabled = bEnable;
    }

    @GET
    @Path("/testTrustRequest")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
        httpMethod="GET",
        value="testGETTrustRequest",
        response=Response.class,
        notes="<b>Test trusted GET reqeust. </b>\n<b>Need to provide the url for the request.</b>\n\n\nSample testurl: \n&nbsp;&nbsp;/bi/v1/configuration/securekeys\r\n&nbsp;&nbsp;/bi/v1/configuration/securekeys/Admin.tokenLoginTokenSigningSecret\r\n&nbsp;&nbsp;/bi/v1/coslocations/{idoflocation}\r\n&nbsp;&nbsp;/bi/v1/flipper/diag\r\n\nWhen test trust request, specify the service name that sends this trust request. If leave it blank, 'any' will be used as service name.\r\n"
    )
    public Response testGETTrustRequest(
            @QueryParam("testurl") String testurl,
            @QueryParam("useTrustedRequest") boolean bTrust,
            @QueryParam("serviceName") String sServiceName
            ) throws IOException
    {
        // The gate runs before the inputs are logged or any outbound call is made.
        if(!configdbgEnabled) {

            LOG.error("The config debug APIs are not enabled.");

            return buildFailedResponse(Status.FORBIDDEN);
        }

        LOG.info("testGETTrustRequest() is called with testurl {}, useTrustedRequest={}.", testurl, bTrust);
        
        // testurl is passed unchanged as the request path for the client.
        String pathInfo = testurl;
        
        // try-with-resources closes the client once the response is built, and also when an
        // exception escapes to the catch below.
        try(RESTClient rest = getCARESTClient();)
        {
            rest.setRequestHeader("Cache-Control", "no-cache");
            
            if(bTrust)
            {
                // A null, empty or whitespace-only serviceName falls back to "any"; for example
                // serviceName="  " makes the request trusted for "any".
                String servicename = StringUtils.isBlank(sServiceName)? "any" : sServiceName;
                
                // The result of makeTrusted is only logged; the request is sent whether it
                // returned true or false.
                boolean res = rest.makeTrusted(servicename);
                LOG.debug("testTrustRequest - makeTrusted('"+servicename+"') return {}", res);
            }
            
            // The status is read from the same client after this call, so getResponseCode must
            // come after getResource.
            JsonObject respJson = rest.getResource(pathInfo, MediaType.APPLICATION_JSON);
            
            int status = rest.getResponseCode();
            LOG.debug("testTrustRequest - make {} trust request with response code: {}, result: {}", (bTrust?"":"NON"), status, respJson);
            
            // Status.fromStatusCode returns null for a code that has no Response.Status constant,
            // and that null is what reaches buildResponseStatusObject.
            return buildResponseStatusObject(Status.fromStatusCode(status), respJson);
        }
        catch(Exception e)
        {
            // The "NON" prefix marks untrusted runs in the log; e is the last argument, so SLF4J
            // logs it as the exception with its stack trace.
            LOG.error("testTrustRequest - make {} trust request with exception ", (bTrust?"":"NON"), e);
            // Covers failures in header setup, makeTrusted, the request itself and closing the
            // client; each is reported as 500 with the exception message.
            return buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, "Failed with exception: " + e.getMessage());
        }
    }

    @POST
    @Path("/testTrustRequest")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
        httpMethod="POST",
        value="testPOSTTrustRequest",
        response=Response.class,
        notes="<b>Test trusted POST reqeust. </b>\n<b>Need to provide the url for the request.</b>\n\n\nSample testurl: \n&nbsp;&nbsp;/bi/v1/configuration/namespaces/trust/AAA\r\n\nWhen test trust request, specify the service name that sends this trust request. If leave it blank, 'any' will be used as service name.\r\n\r\nSample payload:\n{ \r\n &nbsp;&nbsp;\"AAA.global\": &nbsp;&nbsp;&nbsp;&nbsp;\"<crn:parameter name=\"AAA\" opaque=\"true\">\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<crn:value>...</crn:value>\r\n&nbsp;&nbsp;&nbsp;&nbsp;</crn:parameter>\"\r\n}\n"
    )
    public Response testPOSTTrustRequest(
            @QueryParam("testurl") String testurl,
            @QueryParam("useTrustedRequest") boolean bTrust,
            @QueryParam("serviceName") String sServiceName,
            @ApiParam(value="The POST payload", required=true) JsonObject objectIn
            ) throws IOException
    {
        if(!configdbgEnabled) {

            LOG.error("The config debug APIs are not enabled.");

            return buildFailedResponse(Status.FORBIDDEN);
        }

        LOG.info("testPOSTTrustRequest() is called with testurl {}, useTrustedRequest={}.", testurl, bTrust);
        
        String pathInfo = testurl;
        
        try(RESTClient rest = getCARESTClient();)
        {
            rest.setRequestHeader("Cache-Control", "no-cache");
            // The JSON payload travels with an explicit application/json Content-Type in addition
            // to the no-cache header.
            rest.setRequestHeader("Content-Type", "application/json");
        
            if(bTrust)
            {
                String servicename = StringUtils.isBlank(sServiceName)? "any" : sServiceName;
                
                boolean res = rest.makeTrusted(servicename);
                LOG.debug("testPOSTTrustRequest - makeTrusted('"+servicename+"') return {}", res);
            }
                        
            // createResource sends objectIn and yields only the status code; no response body is
            // read for this endpoint.
            int status = rest.createResource(pathInfo, MediaType.APPLICATION_JSON, objectIn);
            LOG.debug("testPOSTTrustRequest - make {} trust request with response code: {}", (bTrust?"":"NON"), status);
            
            // Only the downstream status is passed back to the caller, with no entity.
            return buildResponse(Status.fromStatusCode(status));
        }
        catch(Exception e)
        {
            LOG.error("testPOSTTrustRequest - make {} trust request with exception ", (bTrust?"":"NON"), e);
            return buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, "Failed with exception: " + e.getMessage());
        }
    }

    @POST
    @Path("/testTrustRequestWithList")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
        httpMethod="POST",
        value="testPOSTTrustRequestWithList",
        response=Response.class,
        notes="<b>Test trusted POST reqeust with JsonArray in payload. </b>\n<b>Need to provide the url for the request.</b>\n\n\nSample testurl: \n&nbsp;&nbsp;/p2pd/cam/v1/test\r\n\nWhen test trust request, specify the service name that sends this trust request. If leave it blank, 'any' will be used as service name.\r\n\r\nSample payload:\n[ \r\n &nbsp;&nbsp;{\"instance\": &nbsp;&nbsp;&nbsp;&nbsp;\"&lt;crn:parameter name=\"AAA\" opaque=\"true\"&gt;\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;crn:value>...&lt;/crn:value&gt;\r\n&nbsp;&nbsp;\"id\": \"abc\" }\r\n]\n"
    )
    public Response testPOSTTrustRequestWithList(
            @QueryParam("testurl") String testurl,
            @QueryParam("useTrustedRequest") boolean bTrust,
            @QueryParam("serviceName") String sServiceName,
            @ApiParam(value="The POST payload", required=true) JsonArray objectIn
            ) throws IOException
    {
        if(!configdbgEnabled) {

            LOG.error("The config debug APIs are not enabled.");

            return buildFailedResponse(Status.FORBIDDEN);
        }

        LOG.info("testPOSTTrustRequestWithList() is called with testurl {}, useTrustedRequest={}.", testurl, bTrust);
        
        String pathInfo = testurl;
        
        try(RESTClient rest = getCARESTClient();)
        {
            rest.setRequestHeader("Cache-Control", "no-cache");
            rest.setRequestHeader("Content-Type", "application/json");
        
            if(bTrust)
            {
                String servicename = StringUtils.isBlank(sServiceName)? "any" : sServiceName;
                
                boolean res = rest.makeTrusted(servicename);
                LOG.debug("testPOSTTrustRequestWithList - makeTrusted('"+servicename+"') return {}", res);
            }
                        
            try
            {
                // A null payload makes objectIn.toString() throw here; the inner catch below turns
                // that into a plain 500.
                LOG.debug("testPOSTTrustRequestWithList - objectIn.toString = {}", objectIn.toString());
                // The array is sent as a raw HttpEntity built from its JSON text, through the
                // createResource overload that takes an entity instead of a JsonObject.
                HttpEntity entity = new StringEntity(objectIn.toString(), ContentType.APPLICATION_JSON);
                int status = rest.createResource(pathInfo, entity);
                
                LOG.debug("testPOSTTrustRequestWithList() - return with status {}", status);
            
                // This nested try keeps the downstream status when the body cannot be read as a
                // JSON array; the exception message is returned under that same status instead of
                // a 500.
                try
                {
                    JsonArray resp = rest.getResponseAsJsonArray();
                    
                    LOG.debug("testPOSTTrustRequestWithList() - return with status {}, response : {}", status, resp);
                    
                    // The response is built directly here so the JsonArray body goes back under
                    // the downstream status.
                    return Response.status(Status.fromStatusCode(status)).entity(resp).build();
                }
                catch(Exception ex)
                {
                    LOG.error("testPOSTTrustRequestWithList() - failed to get response with status: {} , exception: ", status, ex);
                    
                    return buildFailedResponseMsg(Status.fromStatusCode(status), ex.getMessage());
                }
            }
            catch(Exception ex)
            {
                LOG.error("testPOSTTrustRequestWithList() - failed rest.createResource() with Exception: {}", ex);
                // Unlike the outer catch, this path returns 500 with no message body.
                return buildResponse(Status.INTERNAL_SERVER_ERROR);
            }
        }
        catch(Exception e)
        {
            // Reached for failures outside the inner tries, such as obtaining the client, setting
            // headers, makeTrusted or closing the client.
            LOG.error("testPOSTTrustRequestWithList - make {} trust request with exception ", (bTrust?"":"NON"), e);
            return buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, "Failed with exception: " + e.getMessage());
        }
    }

    @PUT
    @Path("/testTrustRequest")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
        httpMethod="PUT",
        value="testPUTTrustRequest",
        response=Response.class,
        notes="<b>Test trusted PUT reqeust. </b>\n<b>Need to provide the url for the request.</b>\n\n\nSample testurl: \n&nbsp;&nbsp;/bi/v1/configuration/securekeys/global\r\n\nWhen test trust request, specify the service name that sends this trust request. If leave it blank, 'any' will be used as service name.\r\n\r\nSample payload:\n{ \r\n &nbsp;&nbsp;\"testkey\": \"testvalue\"\r\n}\n"
    )
    public Response testPUTTrustRequest(
            @QueryParam("testurl") String testurl,
            @QueryParam("useTrustedRequest") boolean bTrust,
            @QueryParam("serviceName") String sServiceName,
            @ApiParam(value="The PUT payload", required=true) JsonObject objectIn
            ) throws IOException
    {
        if(!configdbgEnabled) {

            LOG.error("The config debug APIs are not enabled.");

            return buildFailedResponse(Status.FORBIDDEN);
        }

        LOG.info("testPUTTrustRequest() is called with testurl {}, useTrustedRequest={}.", testurl, bTrust);
        
        String pathInfo = testurl;
        
        try(RESTClient rest = getCARESTClient();)
        {
            rest.setRequestHeader("Cache-Control", "no-cache");
            // The same two headers as the POST handler are set before the PUT body is sent.
            rest.setRequestHeader("Content-Type", "application/json");
        
            if(bTrust)
            {
                String servicename = StringUtils.isBlank(sServiceName)? "any" : sServiceName;
                
                boolean res = rest.makeTrusted(servicename);
                LOG.debug("testPUTTrustRequest - makeTrusted('"+servicename+"') return {}", res);
            }
                        
            // updateResource sends objectIn as a PUT and yields only the status code; no body is
            // read back.
            int status = rest.updateResource(pathInfo, MediaType.APPLICATION_JSON, objectIn);
            LOG.debug("testPUTTrustRequest - make {} trust request with response code: {}", (bTrust?"":"NON"), status);
            
            return buildResponse(Status.fromStatusCode(status));
        }
        catch(Exception e)
        {
            LOG.error("testPUTTrustRequest - make {} trust request with exception ", (bTrust?"":"NON"), e);
            return buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, "Failed with exception: " + e.getMessage());
        }
    }

    @DELETE
    @Path("/testTrustRequest")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
        httpMethod="DELETE",
        value="testDELETETrustRequest",
        response=Response.class,
        notes="<b>Test trusted DELETE reqeust. </b>\n<b>Need to provide the url for the request.</b>\n\n\nSample testurl: \n&nbsp;&nbsp;/bi/v1/configuration/securekeys/global/testkey\r\n\nWhen test trust request, specify the service name that sends this trust request. If leave it blank, 'any' will be used as service name.\r\n"
    )
    public Response testDELETETrustRequest(
            @QueryParam("testurl") String testurl,
            @QueryParam("useTrustedRequest") boolean bTrust,
            @QueryParam("serviceName") String sServiceName
            ) throws IOException
    {
        if(!configdbgEnabled) {

            LOG.error("The config debug APIs are not enabled.");

            return buildFailedResponse(Status.FORBIDDEN);
        }

        LOG.info("testDELETETrustRequest() is called with testurl {}, useTrustedRequest={}.", testurl, bTrust);
        
        String pathInfo = testurl;
        
        try(RESTClient rest = getCARESTClient();)
        {
            rest.setRequestHeader("Cache-Control", "no-cache");
            // Content-Type is set here as in the other handlers, although deleteResource is given
            // no payload.
            rest.setRequestHeader("Content-Type", "application/json");
        
            if(bTrust)
            {
                String servicename = StringUtils.isBlank(sServiceName)? "any" : sServiceName;
                
                boolean res = rest.makeTrusted(servicename);
                LOG.debug("testDELETETrustRequest - makeTrusted('"+servicename+"') return {}", res);
            }
                        
            // Only the status code of the delete is kept and returned to the caller.
            int status = rest.deleteResource(pathInfo, MediaType.APPLICATION_JSON);
            LOG.debug("testDELETETrustRequest - make {} trust request with response code: {}", (bTrust?"":"NON"), status);
            
            return buildResponse(Status.fromStatusCode(status));
        }
        catch(Exception e)
        {
            LOG.error("testDELETETrustRequest - make {} trust request with exception ", (bTrust?"":"NON"), e);
            return buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, "Failed with exception: " + e.getMessage());
        }
    }
}
