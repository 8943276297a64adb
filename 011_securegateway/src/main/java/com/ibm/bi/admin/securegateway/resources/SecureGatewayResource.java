/*
 * Serves the /securegateways REST root: listing, fetching, creating, updating and deleting
 * gateways, plus a ping, a client-download list and a secure-key lookup for trusted callers. Each
 * HTTP handler builds an EndpointProperty, logs it and checks its path or body input locally. It
 * then delegates to request helpers inherited from the base class (m_sgRequest, m_statusRequest,
 * m_securkeyRequest, m_destRequest) and turns their results or exceptions into Response objects.
 * Create runs four steps in order: tenant-limit check, missing-key check, validateValue, then the
 * helper call; update reuses only validateValue. updateSecureGatewayResource and renewSecureKey
 * carry no HTTP annotations, so they are plain Java entry points, not routes.
 */
package com.ibm.bi.admin.securegateway.resources;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.admin.securegateway.model.SecureGateway;
import com.ibm.bi.admin.securegateway.request.CMRequest;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.ibm.bi.rs.ITrustVerificationFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class encapsulate all of the rest call for Secure Gateway.
 */
@Path("/securegateways")
@ICapabilitiesFilter(capabilities = { "canUseDataSourcesTool" })
@Api(value = "Secure Gateways", description = "Secure Gateway APIs")
public class SecureGatewayResource extends SecureGatewayBaseResource
{
    // A single static logger is shared by all request instances of this resource.
    private static final Logger LOG = LoggerFactory.getLogger(SecureGatewayResource.class);

    /**
     * Constructor
     * 
     * @param servletRequest
     * @param jaxrsRequest
     * @throws Exception
     */
    public SecureGatewayResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest)
            throws Exception
    {
        // The base class stores both injected requests; httpServletRequest and the m_* request
        // helpers used throughout this class are inherited from it.
        super(servletRequest, jaxrsRequest);
    }

    /**
     * update the super resource with the given request, capabilities and content manager
     * 
     * @param servletRequest
     * @param jaxrsRequest
     * @param cmRequest
     * @param usercapabilities
     * @param cm
     * @throws Exception
     */
    public void updateSecureGatewayResource(HttpServletRequest servletRequest, Request jaxrsRequest,
            CMRequest cmRequest, UserCapabilities usercapabilities, ContentManager cm) throws Exception
    {
        // Delegates every argument to the base class. Without an HTTP method annotation, JAX-RS
        // never routes a request here; only Java callers can re-point an instance at other
        // request, capability and content-manager objects.
        updateSecureGatewayBaseResource(servletRequest, jaxrsRequest, cmRequest, usercapabilities, cm);
    }

    /**
     * Get the list of Secure Gateways.
     * 
     * @return Response
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get the list of Secure Gateways", notes = "Get the list of all Secure Gateways.\n"
            + "Sample response TBD.", response = Response.class, httpMethod = HttpMethod.GET)
    @ApiResponses({ @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response getSGConfig()
    {
        EndpointProperty endPoint = new EndpointProperty("GET",
                "/securegateways");
        LOG.info("getSGConfig() is called: " + endPoint.toString());

        Response response = null;
        try
        {
            // Uses the getSGList overload without an id, so the helper returns the whole list;
            // getSGById calls the overload that takes an id.
            JsonObject sgListWithProps = m_sgRequest.getSGList(this, endPoint);
            response = buildResponse(sgListWithProps);
        }
        catch (Exception e)
        {
            // Any helper failure becomes a 500 carrying the exception message, and the error is
            // logged.
            response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
            LOG.error("getSGConfig() - failed to get sgconfig, " + e);
        }
        return response;
    }

    /**
     * Check the SG service is running.
     * 
     * @return Response
     * @throws IOException
     */
    @GET
    @Path("/ping")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Check the system health", notes = "Ping request", response = Response.class, httpMethod = HttpMethod.GET)
    @ApiResponses({ @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response pingHealth() throws IOException
    {
        EndpointProperty endPoint = new EndpointProperty("GET", "/securegateways/ping");
        LOG.info("pingHealth() is called: " + endPoint.toString());

        // No helper or downstream service is consulted, so a 200 here only shows that this
        // resource itself is reachable.
        JsonObject pingResponse = new JsonObject();
        pingResponse.put("message",
                "The SG service is running.");

        // Returns the bare JSON object through Response.ok instead of buildResponse, unlike the
        // other handlers in this class.
        return Response.ok(pingResponse).build();
    }

    /**
     * Get the list of supported secure gateway client.
     * 
     * @return Response
     */
    @GET
    @Path("/downloads")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get the list of supported client download links.", notes = "Get the list of supported client download links.\n"
            + "Sample response TBD.", response = Response.class, produces = MediaType.APPLICATION_JSON)
    @ApiResponses({ @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response getDownloadInfo()
    {
        EndpointProperty endPoint = new EndpointProperty("GET", "/securegateways/downloads");
        LOG.info("getDownloadInfo() is called: " + endPoint.toString());

        Response response = null;
        try
        {
            // Fetches the raw client list from the "/v1/getClientList" resource through the
            // inherited getSGResources. Only the array after excludeMD5Entries reaches the caller,
            // so filtering changes belong in that method.
            JsonArray downloadInfo = getSGResources("/v1/getClientList", null);
            JsonArray clientListArray = excludeMD5Entries(downloadInfo);
            response = buildResponse(clientListArray);
        }
        catch (Exception e)
        {
            response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
            LOG.error(
                    "getSecureGatewayClientList() - failed to get the Secure Gateway Clients information, failed with exception: "
                            + e);
        }
        return response;
    }

    /**
     * get the secure key of the given gateway destination's secure key
     * 
     * @param id
     * @return Response
     */
    @ITrustVerificationFilter
    @GET
    @Path("/securekey/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get the secure key of the given gateway destination's secureKeyy.", notes = "<b>Get the secure key of the given gateway destination's secureKey. </b>\n"
            + "<b>Need to provide the store id for the secureKey object.</b>\n\n\n"
            + "Sample response:\n" + "{\r\n" + "&nbsp;&nbsp;\"data\":[\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;{\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>secureKey</b>\": \"a-data-blob\"\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;}\r\n" + "&nbsp;&nbsp;&nbsp;]\r\n" + "}", response = Response.class, produces = MediaType.APPLICATION_JSON, httpMethod = HttpMethod.GET)
    @ApiResponses({ @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 400, message = "Bad request"), @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response getSecureKey(
            @ApiParam(value = "A valid secureKey storeid") @PathParam("id") String id)
    {
        EndpointProperty endPoint = new EndpointProperty("GET", "/securegateways/securekey/{id}");
        LOG.info("getSecureKey() is called: " + endPoint.toString());
        // StringUtils.isEmpty rejects both null and "" with 404, before any trust check runs; a
        // whitespace-only id is not empty and passes on.
        if (StringUtils.isEmpty(id))
        {
            LOG.error("Unable to get secure key, the secureKey store id is empty.");
            return buildFailedResponseMsg(Response.Status.NOT_FOUND, "The secureKey store id is empty.");
        }

        Response response = null;
        try
        {
            // The trust check inspects the raw servlet request. An untrusted caller gets 400 and
            // no key lookup happens; because the check sits inside the try, an exception thrown by
            // it yields 500 instead.
            if (!m_sgRequest.checkTrustRequest(httpServletRequest))
            {
                LOG.error("getSecureKey() - The request is from a untrusted service, return 400.");
                return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "The request is from a untrusted service.");
            }

            // The key store is read through the ContentManager returned by getTrustedCM. It is
            // passed explicitly, together with the store id, to the secure-key helper.
            ContentManager trustedCM = getTrustedCM();

            // get key store from CM
            JsonObject securekeyData = m_securkeyRequest.getSecurekeyData(this, trustedCM, id, endPoint);
            // A null result maps to 404, kept separate from lookup exceptions, which map to 500 in
            // the catch below.
            if (securekeyData == null)
            {
                LOG.error("getSecureKey() - Unable to get secure key, cm return null.");
                return buildFailedResponseMsg(Response.Status.NOT_FOUND, "The secureKey is null.");
            }

            response = buildResponse(securekeyData);

        }
        catch (Exception e)
        {
            response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
            LOG.error("getSecureKey() - failed to get secure key data for given secureKey, " + e);
        }

        // Logged after both the success and exception paths, but skipped by the three early
        // returns above.
        LOG.info("getSecureKey() - finish.");

        return response;
    }

    /**
     * Get the properties of the given cm id of the secureGateway object.
     * 
     * @param id
     * @return Response
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get the properties of the given Secure Gateway", notes = "Get the properties of the given id of the secureGateway object. "
            + "Sample response TBD.", response = Response.class, httpMethod = HttpMethod.GET)
    @ApiResponses({ @ApiResponse(code = 200, message = "Success"), @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response getSGById(@PathParam("id") String id)
    {
        // JAX-RS prefers literal path segments over templates, so /ping, /downloads and
        // /securekey/{id} are matched before this /{id} route. A gateway id equal to "ping" or
        // "downloads" therefore cannot be fetched here.
        EndpointProperty endPoint = new EndpointProperty("GET",
                "/securegateways/{id}");
        LOG.info("getSGById() is called: " + endPoint.toString());

        if (StringUtils.isEmpty(id))
        {
            LOG.error("Unable to get secure gateway info, id is empty.");
            return buildFailedResponseMsg(Response.Status.NOT_FOUND, "Empty id of cm secureGateway object.");
        }

        Response response = null;
        try
        {
            // Same helper as getSGConfig but with the id overload, so only the named gateway's
            // properties come back.
            JsonObject sgWithProps = m_sgRequest.getSGList(this, id, endPoint);
            response = buildResponse(sgWithProps);

            LOG.debug("getSGById() - succeed with response {}", response.getStatusInfo());
        }
        catch (Exception e)
        {
            response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
            LOG.error("getSGById() - failed to get SG by id, " + e);
        }
        return response;
    }

    /**
     * Create a new secure gateway, with secure gateway properties.
     * 
     * @param objectIn
     * @return Response
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new Secure Gateway", notes = "Create a new secure gateway.\n\n" + "Sample payload:\n"
            + "{\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"Secure gateway name\",\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>tokenExpInDays</b>\": \"90\"\r\n" + "}" + "\n\n\n"
            + "Sample response:\n" + "{\r\n" + "&nbsp;&nbsp;\"data\":[\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;{\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>id</b>\": \"iF4B913AA3730437990D843EFA70EF5E5\",\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"New name\",\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>gatewayID</b>\": \"Mxxxxx1_ng\",\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>securityToken</b>\": \"eyxxxx\",\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>tokenExpInDays</b>\": \"90\",\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>status</b>\": \"ENABLED\",\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>expiry</b>\": 1559846762000\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;}\r\n"
            + "&nbsp;&nbsp;&nbsp;]\r\n" + "}", response = SecureGateway.class, produces = MediaType.APPLICATION_JSON)
    @ApiResponses({ @ApiResponse(code = 201, message = "Created"),
            @ApiResponse(code = 400, message = "Bad request"), @ApiResponse(code = 403, message = "Forbidden"),
            @ApiResponse(code = 409, message = "Name Conflict"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response createSecureGateway(
            @ApiParam(value = "The gateway details", required = true) JsonObject objectIn)
    {
        EndpointProperty endPoint = new EndpointProperty("POST", "/securegateways");
        LOG.info("createSecureGateway() is called: " + endPoint.toString());

        try
        {
            // The tenant limit is checked before the body is inspected. Null gid selects the
            // gateway-level check, as in the status resource. A false result gives 403. If the
            // check itself throws, the caller gets 400 rather than 500 and the body is never
            // examined.
            if (!m_statusRequest.canCreateSG(this, null, endPoint))
            {
                LOG.error("createSecureGateway() - Reach the max limit, unable to create a new SG.");
                return buildFailedResponseMsg(Response.Status.FORBIDDEN, "Can't create more secure gateway instances.");
            }
        }
        catch (Exception e1)
        {
            LOG.error("createSecureGateway() - unable to verify the limit number of SGs. Failed with exception {}",
                    e1.getMessage());
            return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Can't create secure gateway instances.");
        }

        // The helper reports required keys absent from the body. A non-empty list is echoed
        // through ArrayList.toString, so one missing key k ends the message with "[k]".
        ArrayList<String> missingEntries = m_sgRequest.getMissingKeysPost(objectIn);
        if (!missingEntries.isEmpty())
        {
            return buildFailedResponseMsg(Response.Status.BAD_REQUEST,
                    "The client created an invalid request with missing entries: " + missingEntries);
        }

        // validateValue returns the offending raw value or a key name, and null when the input
        // passes; see its tokenExpInDays rules below.
        String invalidKey = validateValue(objectIn);
        if (invalidKey != null && !invalidKey.isEmpty())
        {
            return buildFailedResponseMsg(Response.Status.BAD_REQUEST,
                    "The value, for input of " + invalidKey + " is invalid.");
        }

        try
        {
            Response resp = m_sgRequest.createSecureGateway(this, objectIn, endPoint);
            // The helper's status is mapped in three ways. Any status of 400 or above is logged
            // and returned unchanged. Any other non-200 status is returned unchanged without
            // logging. Exactly 200 is re-wrapped as 201 Created.
            if (resp.getStatus() >= 400)
            {
                LOG.error("Unable to create the secure gateway, failed with status {} ", resp.getStatus());
                return resp;
            }
            else if (resp.getStatus() != 200)
            {
                return resp;
            }
            else
            {
                // The cast assumes the helper's 200 entity is a JsonObject; a ClassCastException
                // would be caught below and reported as 400.
                return buildResponseStatusObject(Response.Status.CREATED, (JsonObject) resp.getEntity());
            }
        }
        catch (Exception e)
        {
            // Every exception from the create call or the re-wrap becomes 400 with the exception's
            // text in the message, not 500.
            LOG.error("exception handling createSecureGateway.", e);
            return buildFailedResponseMsg(Response.Status.BAD_REQUEST,
                    "Exception when create secure gateway - " + e);
        }
    }

    /**
     * Validate tokenExpInDays (1 to 365) and require it when regenToken is true.
     * 
     * @param objectIn
     * @return the invalid value or missing key, or null if the input is valid
     */
    private String validateValue(JsonObject objectIn)
    {
        // Becomes true only after tokenExpInDays parses and passes the range check, so the
        // regenToken rule below sees only a valid expiry.
        boolean bHasTokenExpInDays = false;
        if (objectIn.containsKey("tokenExpInDays"))
        {
            String value = objectIn.getString("tokenExpInDays");
            try
            {
                // Accepts 1 through 365 inclusive. For "90" the check passes; for "0" or "366" the
                // raw string is returned; for "abc" parseInt throws and "abc" is returned through
                // the catch. The caller then reports, for example, "The value, for input of 366 is
                // invalid."
                int days = Integer.parseInt(value);
                if (days <= 0 || days > 365)
                {
                    return value;
                }
            }
            catch (Exception e)
            {
                LOG.error("Invalid value for {}", "tokenExpInDays");
                return value;
            }

            bHasTokenExpInDays = true;
        }

        // regenToken true requires a valid tokenExpInDays in the same body. In that case the key
        // name itself is returned, not a value. regenToken false or absent imposes no requirement.
        if (objectIn.containsKey("regenToken"))
        {
            boolean bRegenToken = objectIn.getBoolean("regenToken");
            if (bRegenToken && !bHasTokenExpInDays)
            {
                LOG.error(
                        "validateValue - Invalid request. Property \'regenToken\' is set to true, but the property \'tokenExpInDays\' is missing.");
                return "tokenExpInDays";
            }
        }

        return null;
    }

    /**
     * update the Secure Gateway with the new properties
     * 
     * @param id
     * @param objectIn
     * @return Response
     */
    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update the given Secure Gateway.", notes = "<b>Update the properties of the given id of cm secureGateway object.</b>"
            + "\n\n" + "Sample payload:\n" + "{\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"My secure gateway NEW name\",\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>tokenExpInDays</b>\": \"90\",\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>regenToken</b>\": true,\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>enabled</b>\": true\r\n" + "\n}" + "\n\n"
            + "Sample response:\n" + "{\r\n" + "&nbsp;&nbsp;\"data\":[\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;{\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>id</b>\": \"iF4B913AA3730437990D843EFA70EF5E5\",\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"New name\"\r\n"
            + "&nbsp;&nbsp;&nbsp;&nbsp;}\r\n" + "&nbsp;&nbsp;&nbsp;]\r\n" + "}", response = Response.class, produces = MediaType.APPLICATION_JSON)
    @ApiResponses({ @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 404, message = "ID not found"),
            @ApiResponse(code = 500, message = "Server internal error") })
    public Response updateSG(@PathParam("id") String id,
            @ApiParam(value = "The gateway details", required = true) JsonObject objectIn)
    {
        EndpointProperty endPoint = new EndpointProperty("PUT", "/securegateways/{id}");
        LOG.info("updateSG() is called: " + endPoint.toString());

        /* Verify the input, requestBody */
        if (StringUtils.isEmpty(id))
        {
            LOG.error("Unable to update secure gateway, id of cm secureGateway object is empty.");
            return buildFailedResponseMsg(Response.Status.NOT_FOUND, "Empty id of cm secureGateway object.");
        }

        // Update reuses the value checks but runs neither the missing-key check nor the
        // tenant-limit check, so partial bodies holding only the fields to change are accepted.
        String invalidKey = validateValue(objectIn);
        if (invalidKey != null && !invalidKey.isEmpty())
        {
            return buildFailedResponseMsg(Response.Status.BAD_REQUEST,
                    "The value, for input of " + invalidKey + " is invalid.");
        }

        try
        {
            // Unlike create, no EndpointProperty is passed. The helper's Response is returned
            // unchanged for every status; 404 and 400 are only logged here, not rewritten.
            Response resp = m_sgRequest.updateSecureGateway(this, objectIn, id);
            if (resp.getStatus() == 404)
            {
                LOG.error("ID not found: {}", id);
            }
            else if (resp.getStatus() == 400)
            {
                LOG.error("Unable to update gateway {} with status {} ", id, resp.getStatus());
            }
            return resp;
        }
        catch (Exception e)
        {
            LOG.error("exception handling updateSG.", e);
            return buildFailedResponseMsg(Response.Status.BAD_REQUEST,
                    "Exception when updating the secure gateway properties - " + e);
        }
    }

    /**
     * Delete the given secure gateway
     * 
     * @param id
     */
    @DELETE
    @Path("/{id}")
    @ApiOperation(value = "Delete the given Secure Gateway.", notes = "Delete the given Secure Gateway by cm id.")
    public Response deleteSG(@PathParam("id") String id) throws Exception
    {
        EndpointProperty endPoint = new EndpointProperty("DELETE", "/securegateways/{id}");
        LOG.info("deleteSG() is called: " + endPoint.toString());

        // A null or empty id is answered with 404 without calling the delete helper.
        if (StringUtils.isEmpty(id))
        {
            LOG.error("Unable to delete secure gateway, id of the cm secureGateway object is empty.");
            return buildFailedResponseMsg(Response.Status.NOT_FOUND, "Empty id of secureGateway object.");
        }
        else
        {
            try
            {
                // As with update, the helper's Response is returned as-is; 404 and 400 are merely
                // logged. An exception from the helper becomes 400 with its text.
                Response resp = m_sgRequest.deleteSecureGateway(this, id);
                if (resp.getStatus() == 404)
                {
                    LOG.error("ID not found: {}", id);
                }
                else if (resp.getStatus() == 400)
                {
                    LOG.error("Unable to delete gateway {} with status {} ", id, resp.getStatus());
                }
                return resp;
            }
            catch (Exception e)
            {
                LOG.error("exception handling updateSG.", e);
                return buildFailedResponseMsg(Response.Status.BAD_REQUEST,
                        "Exception when deleting the secure gateway  - " + e);
            }
        }
    }

    /**
     * Renew the secureKey, used by secure gateway destination.
     * 
     * @return String - the result of updating the destination certificate
     * @throws Exception
     */
    public String renewSecureKey(String securekeyID, ContentManager trustedCM, EndpointProperty endpoint)
            throws Exception
    {
        // No HTTP annotation and no try block, so this is a Java-only entry point and any helper
        // exception propagates to the caller. Note the helper's argument order: endpoint comes
        // before trustedCM.
        return m_destRequest.updateCertForDestination(this, securekeyID, endpoint, trustedCM);
    }
}
