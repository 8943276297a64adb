/*
 * Answers two GET queries under /securegateways/status: may the current tenant create another
 * secure gateway, and may it add another destination under a given gateway. Both handlers follow
 * the same path. They build an EndpointProperty describing the call and log it. They then pass it,
 * this resource and an optional gateway id to the inherited m_statusRequest.checkAvaliablity, and
 * wrap the returned JSON with buildResponse. The only difference is the gid argument: null for the
 * gateway-level check, the path value for the destination check. Any exception is caught and
 * returned as a 500 response carrying the exception message.
 */
package com.ibm.bi.admin.securegateway.resources;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class encapsulate all of the rest call for Secure Gateway Status.
 */

@Path("/securegateways/status")
@ICapabilitiesFilter(capabilities = {"canUseDataSourcesTool"})
@Api(value = "Secure Gateway Status", description = "Secure Gateway Status APIs")
public class SGStatusResource extends SecureGatewayBaseResource
{
    // One static logger is shared by every request instance; it records each handler's entry and
    // any failure.
    private static final Logger LOG = LoggerFactory.getLogger(SGStatusResource.class);

    /**
     * Constructor
     * 
     * @param servletRequest
     * @param jaxrsRequest
     * @throws Exception
     */
    public SGStatusResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception
    {
        // The base class receives both injected request objects; m_statusRequest, buildResponse
        // and buildFailedResponseMsg used below are inherited from it rather than declared here.
        super(servletRequest, jaxrsRequest);
    }

    /**
     * To check if the current user (tenant) has reach the secure gateway limit.
     * 
     * @return Response
     */
    @GET
    @Path("/checkAvailability")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Check if the current user (tenant) has reach the secure gateway limit.", notes = "<b>Check if the current user (tenant) has reach the secure gateway limit.</b>\n\n\n"
            + "Sample response:\n" + "{\r\n" + "&nbsp;&nbsp;\"data\":[\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;{\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>canCreate</b>\": true\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;}\r\n" + "&nbsp;&nbsp;&nbsp;]\r\n" + "}", response = Response.class, produces = MediaType.APPLICATION_JSON, httpMethod = HttpMethod.GET)
    @ApiResponses({ @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response checkSGAvaliablity()
    {
        // The descriptor carries only the HTTP method and a path string; it is logged here and
        // handed to the status helper with the query.
        EndpointProperty endPoint = new EndpointProperty("GET", "/securegateways/checkAvailability");
        LOG.info("checkSGAvaliablity() is called: " + endPoint.toString());

        // Starts as null, but either the try or the catch branch assigns it, so a non-null
        // Response is always returned.
        Response response = null;
        try
        {
            // Passing null as the gateway id makes this the gateway-level limit query;
            // checkDestAvaliablity below sends the same call with a real gid.
            JsonObject checkResult = m_statusRequest.checkAvaliablity(this, null, endPoint);
            response = buildResponse(checkResult);
        }
        catch (Exception e)
        {
            // Exceptions do not escape to JAX-RS; the caller gets a 500 whose message is
            // e.getMessage(), which may be null for exceptions built without one.
            response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
            LOG.error("checkSGAvaliablity() - failed to check SG Avaliablity with exception {} ", e);
        }

        return response;
    }

    /**
     * To check if the current user (tenant) has reach the destination limit.
     * 
     * @param gid
     * @return Response
     */
    @GET
    @Path("/checkAvailability/{gid}/destinations")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Check if the current user (tenant) has reach the destination limit.", notes = "<b>Check if the current user (tenant) has reach the destination limit.</b>\n\n\n"
            + "Sample response:\n" + "{\r\n" + "&nbsp;&nbsp;\"data\":[\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;{\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>canCreate</b>\": true\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;}\r\n" + "&nbsp;&nbsp;&nbsp;]\r\n" + "}", response = Response.class, produces = MediaType.APPLICATION_JSON, httpMethod = HttpMethod.GET)
    @ApiResponses({ @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response checkDestAvaliablity(@PathParam("gid") String gid)
    {
        EndpointProperty endPoint = new EndpointProperty("GET",
                "/securegateways/checkAvailability/{gid}/destinations");
        LOG.info("checkDestAvaliablity() is called: " + endPoint.toString());

        Response response = null;
        try
        {
            // The path gid goes straight to the helper with no empty check here, unlike the
            // id-based handlers in the gateway resource.
            JsonObject checkResult = m_statusRequest.checkAvaliablity(this, gid, endPoint);
            response = buildResponse(checkResult);
        }
        catch (Exception e)
        {
            response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
            LOG.error("checkDestAvaliablity() - failed to check destination Avaliablity with exception {} ", e);
        }

        return response;
    }

}
