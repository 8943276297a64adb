/*
 * Serves create, read, update and delete endpoints under /cos for cloud object storage connection
 * objects. Every handler but one is guarded by a capability filter: the credential read is guarded
 * by a trust filter for COS-SERVICE instead. Each handler records its verb and route template in
 * an EndpointProperty and delegates to the inherited m_cosConService, passing this resource along
 * with the id or body. Create and update first check the JSON body against the static field lists
 * and answer 400 with the validation message when a check fails. The reads differ only in the id
 * and boolean flags they pass, and delete goes through the inherited deleteCosObject.
 */
package com.ibm.bi.admin.resources.cos.endpoints;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.resources.cos.service.CosBaseResource;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.ibm.bi.rs.ITrustVerificationFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Cloud Object Storage Connection API
 */

@Path("/cos")
@Api(value = "Cloud Object Storage", description = "Cloud Object Storage APIs")
public class CosConnectionResource extends CosBaseResource {

    /**
     * Used only by updateConnection, to log rejected payloads at error level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CosConnectionResource.class);
    /**
     * The full set of properties an update body may carry, handed to validatePutPayload together
     * with a separate one-element array naming defaultName.
     */
    private static final String[] COSCONNECTION_PUT_PAYLOAD = new String[] {
            "defaultName",
            "connectionType",
            "accessKey",
            "secretKey",
            "endpointUrl",
            "policies",
            "disabled",
            "hidden",
            "defaultDescription"};

    /**
     * Mandatory set for creation, passed to validatePostPayload; endpointUrl, policies, disabled,
     * hidden and defaultDescription appear only in the PUT list.
     */
    private static final String[] COSCONNECTION_POST_MANDATORY_PAYLOAD = new String[] {
            "defaultName",
            "connectionType",
            "accessKey",
            "secretKey"
    };

    /**
     * Both injected requests go to CosBaseResource; m_cosConService, deleteCosObject and the
     * validation helpers used below are inherited, not set up in this class.
     */
    public CosConnectionResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
        super(servletRequest, jaxrsRequest);
    }

    /**
     * Get the list of cos connections for saving report output.
     *
     * @return list of cos connections
     * @throws Exception
     */
    @GET
    @Path("/consumption")
    @Produces({ "application/json" })
    @ICapabilitiesFilter(capabilities = { "canSaveToCloud" })
    @ApiOperation(httpMethod = "GET", value = "Get the list of all COS connections for saving report output purposes",
            response = Response.class, notes = "Get the list of all COS connections for saving report output purposes. Requires Save to cloud capability.\nSample response TBD.")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response getCosConnectionsForConsumption() throws Exception {
        // This listing requires canSaveToCloud rather than canManageCloudConnections and passes
        // true as the last flag, while getCosConnections makes the same call with that flag false.
        EndpointProperty endPoint = new EndpointProperty("GET", "/cos/consumption");
        return m_cosConService.getConnections(this, "", endPoint, false, true);
    }

    /**
     * Get the list of cos connections.
     *
     * @return list of cos connections
     * @throws Exception
     */
    @GET
    @Produces({ "application/json" })
    @ICapabilitiesFilter(capabilities = { "canManageCloudConnections" })
    @ApiOperation(httpMethod = "GET", value = "Get the list of COS connections",
            response = Response.class, notes = "Get the list of all COS connections.\nSample response TBD.")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response getCosConnections() throws Exception {
        // The empty id with flags false, false is what sets this listing apart from the
        // single-connection read below, which passes the path id with the same flags.
        EndpointProperty endPoint = new EndpointProperty("GET", "/cos");
        return m_cosConService.getConnections(this, "", endPoint, false, false);
    }

    /**
     * Get the properties of the given cos connection
     *
     * @param id
     *        storeid of the connection
     * @return the properties for the given connection
     * @throws Exception
     */
    @GET
    @Path("/{id}")
    @Produces("application/json")
    @ICapabilitiesFilter(capabilities = { "canManageCloudConnections" })
    @ApiOperation(httpMethod = "GET", value = "Get the properties of the given COS connection",
            response = Response.class, notes = "Get the properties of the given id of the COS connection object. Sample response TBD.")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response getCosConnectionsById(
            @ApiParam(value = "Connection ID", required = true) @PathParam("id") @NotNull final String id
    ) throws Exception {
        // Same call as the full listing except for the id taken from the path; the fourth argument
        // stays false, and that flag is the only difference from the /credential route.
        EndpointProperty endPoint = new EndpointProperty("GET", "/cos/{id}");
        return m_cosConService.getConnections(this, id, endPoint, false, false);
    }

    /**
     * Get the connection info for the given COS connection
     *
     * @param id
     *        storeid of the connection
     * @return the connection info for the given connection
     * @throws Exception
     */
    @ITrustVerificationFilter(services = { "COS-SERVICE" })
    @GET
    @Path("/{id}/credential")
    @Produces("application/json")
    @ApiOperation(httpMethod = "GET", value = "Get the connecction info of the given COS connection",
            response = Response.class, notes = "Get the connecction info of the given id of the COS connection object. Returns credentials in encrypted format. Sample response TBD.")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response getCosConnectionCredentialsById(
            @ApiParam(value = "Connection ID", required = true) @PathParam("id") @NotNull final String id
    ) throws Exception {
        // This route has no capability filter and relies on the COS-SERVICE trust filter; passing
        // true as the fourth argument is the only change from getCosConnectionsById.
        EndpointProperty endPoint = new EndpointProperty("GET", "/cos/{id}/credential");
        return m_cosConService.getConnections(this, id, endPoint, true, false);
    }

    /**
     * Get only the location part of the cos connection, for saving
     * report output.
     *
     * @param id
     *        CosConnectionID
     * @return connection locations
     */
    @GET
    @Path("/{id}/coslocations/consumption")
    @ICapabilitiesFilter(capabilities = { "canSaveToCloud" })
    @Produces({ "application/json" })
    @ApiOperation(httpMethod = "GET", value = "Get locations of the COS connection for saving report output purposes",
            response = Response.class, notes = "Get locations of the COS connection for saving report output purposes. Requires Save to cloud capability. Sample response TBD.")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response getLocationsByConnectionIdForConsumption(
            @ApiParam(value = "a valid COS Connection storeid", required = true) @PathParam("id") @NotNull final String id
    ) throws Exception {
        // The consumption variant passes true and is guarded by canSaveToCloud, while
        // getLocationsByConnectionId passes false and requires canManageCloudConnections, so both
        // routes reach the same service method.
        EndpointProperty endPoint = new EndpointProperty("GET", "/cos/{id}/coslocations/consumption");
        return m_cosConService.getLocationsByConnectionId(this, id, endPoint, true);
    }

    /**
     * Get only the location part of the cos connection.
     *
     * @param id
     *        CosConnectionID
     * @return connection locations
     */
    @GET
    @Path("/{id}/coslocations")
    @ICapabilitiesFilter(capabilities = { "canManageCloudConnections" })
    @Produces({ "application/json" })
    @ApiOperation(httpMethod = "GET", value = "Get locations of the COS connection",
            response = Response.class, notes = "Get locations of the COS connection. Sample response TBD.")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response getLocationsByConnectionId(
            @ApiParam(value = "a valid COS Connection storeid", required = true) @PathParam("id") @NotNull final String id
    ) throws Exception {
        // Management counterpart of the consumption route, with the flag false and the stricter
        // capability.
        EndpointProperty endPoint = new EndpointProperty("GET", "/cos/{id}/coslocations");
        return m_cosConService.getLocationsByConnectionId(this, id, endPoint, false);
    }

    /**
     * Create a new CosConnection.
     *
     * @param objectIn
     *        The JsonObject representing a new COS Connection
     *
     * @return newly created CosConnection JsonObject.
     */
    @POST
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @ICapabilitiesFilter(capabilities = { "canManageCloudConnections" })
    @ApiOperation(value = "Create a new COS connection in CM", notes = "Create a new COS Connection.For IBM and Amazon S3 storage no endpointUrl is required. Valid connection types are: IBMCloudStorageOAuth, AmazonS3 and Other \n\n"
            + "Sample payload:\n{\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"MyConnection\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>connectionType</b>\": \"IBMCloudStorageOAuth\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>accessKey</b>\": \"YOUR_ACCESS_KEY\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>secretKey</b>\": \"YOUR_SECRET_KEY\"\r\n}\n"
            + "Or:\n{\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"MyConnection\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>connectionType</b>\": \"Other\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>accessKey</b>\": \"YOUR_ACCESS_KEY\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>secretKey</b>\": \"YOUR_SECRET_KEY\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>endpointUrl</b>\": \"https://s3.us.cloud-object-storage.appdomain.cloud\"\r\n}\n\n\n"
            + "Sample response:\n{\r\n&nbsp;&nbsp;\"data\":[\r\n&nbsp;&nbsp;&nbsp;&nbsp;{\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>id</b>\": \"iF4B913AA3730437990D843EFA70EF5E5\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"MyConnection\"\r\n&nbsp;&nbsp;&nbsp;&nbsp;}\r\n&nbsp;&nbsp;&nbsp;]\r\n}",
            produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 201, message = "Created"),
            @ApiResponse(code = 400, message = "Bad request"),
            @ApiResponse(code = 403, message = "Forbidden"),
            @ApiResponse(code = 409, message = "Name Conflict"),
            @ApiResponse(code = 500, message = "Internal server error") })
    public Response createCosConnection(
            @ApiParam(value = "The COS Connection details", required = true) @NotNull final JsonObject objectIn
    ) throws Exception {
        // Records CREATE as the verb rather than the HTTP method name POST, unlike the other
        // handlers, which record GET, PUT or DELETE.
        EndpointProperty endPoint = new EndpointProperty("CREATE", "/cos");
        // Validation runs before any service call, so a rejected body never reaches
        // m_cosConService; a null message means the payload passed.
        String errorMsg = validatePostPayload(objectIn, COSCONNECTION_POST_MANDATORY_PAYLOAD);
        if (errorMsg != null) {
            // Unlike the same branch in updateConnection, this rejection is not logged before the
            // 400 response is built.
            return buildFailedResponseMsg(Response.Status.BAD_REQUEST, errorMsg);
        }
        return m_cosConService.createCosConnection(this, objectIn, endPoint);
    }

    /**
     * Update the given Cos connection
     *
     * @param id
     *        Connection ID
     * @param objectIn
     *            Object to be updated
     * @return the response of the update request
     */
    @PUT
    @Path("/{id}")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @ICapabilitiesFilter(capabilities = { "canManageCloudConnections" })
    @ApiOperation(httpMethod = "PUT", value = "Update the given COS connection.",
            response = Response.class, notes = "Update the properties of the given cos connection with {id}. \n\n"
            + "Sample payload:\n{\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"COS1\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>connectionType</b>\": \"Other\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>accessKey</b>\": \"acckeyxyz\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>secretKey</b>\": \"seckeyxyz\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;\"<b>endpointUrl</b>\": \"https://s3.example.cloud\"\r\n}\n\n\n"
            + "Sample response:\n{\r\n&nbsp;&nbsp;\"data\":[\r\n&nbsp;&nbsp;&nbsp;&nbsp;{\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>id</b>\": \"iF4B913AA3730437990D843EFA70EF5E5\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"COS1\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;}\r\n&nbsp;&nbsp;&nbsp;]\r\n}",
            produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 204, message = "No Content"),
            @ApiResponse(code = 400, message = "Bad Request"),
            @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Server internal error") })
    public Response updateConnection(
            @PathParam("id") @NotNull final String id,
            @ApiParam(value = "The connection details", required = true) @NotNull JsonObject objectIn) {
        // updateConnection declares no checked exceptions, so validatePutPayload,
        // buildFailedResponseMsg and updateCosConnection cannot throw checked ones here.
        EndpointProperty endPoint = new EndpointProperty("PUT", "/cos/{id}");
        // The body is checked against the full accepted-field list plus defaultName in its own
        // array; any non-null message is logged and returned as 400 before the service is called.
        String errorMsg = validatePutPayload(objectIn, COSCONNECTION_PUT_PAYLOAD, new String[] { "defaultName" });
        if (errorMsg != null) {
            LOG.error("updateConnection - bad request : {}", errorMsg);
            return buildFailedResponseMsg(Response.Status.BAD_REQUEST, errorMsg);
        }
        // The id comes from the path and is passed apart from the body, so the URL decides which
        // connection is updated.
        return m_cosConService.updateCosConnection(this, id, objectIn, endPoint);
    }

    /**
     * Deletes a single COS Connection object
     *
     * @param id
     *        CosConnectionID
     */
    @DELETE
    @Path("/{id}")
    @ICapabilitiesFilter(capabilities = { "canManageCloudConnections" })
    @ApiOperation(value = "Delete the given COS Connection.", notes = "Delete the given COS connection.")
    public Response deleteCosConnection(@ApiParam(value = "Connection ID", required = true)
    @PathParam("id") @NotNull final String id) throws Exception {
        // Deletion bypasses m_cosConService and goes through the inherited deleteCosObject with a
        // DELETE endpoint; no body is read and no response media type is declared for this route.
        EndpointProperty endPoint = new EndpointProperty("DELETE", "/cos/{id}");
        return deleteCosObject(id, endPoint);
    }

}
