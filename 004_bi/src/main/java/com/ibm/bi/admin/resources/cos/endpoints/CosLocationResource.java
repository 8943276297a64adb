/*
 * Serves the /coslocations REST endpoints to list, create, fetch, update and delete COS locations,
 * handing the work to the location service or the delete helper inherited from CosBaseResource.
 * The inherited constructor builds those services from the injected request objects, so every
 * handler can rely on them being present. Each handler except the list builds an EndpointProperty
 * from the HTTP verb and a path and passes it along with the ids. POST and PUT validate the JSON
 * body first and answer 400 with the validator's message when it fails.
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/coslocations")
@Api(value = "Cloud Object Storage", description = "Cloud Object Storage APIs")
public class CosLocationResource extends CosBaseResource {

	/**
	 * Only updateLocation writes to this logger, when update validation fails.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(CosLocationResource.class);
	/**
	 * Base for the paths put into each EndpointProperty: create uses it alone, while the UI,
	 * update and delete handlers append the real id.
	 */
	private static final String PATH = "/coslocations";
	
	/**
	 * Passed to validatePutPayload as the property list for updates, with defaultName and bucket
	 * given there as a separate list.
	 */
	private static final String [] COSLOCATION_PUT_PAYLOAD = new String[] {"defaultName", "bucket", "prefix","region","endpointUrl", "policies", "disabled","hidden", "defaultDescription"};
	/**
	 * validatePostPayload rejects a payload where either key is absent or blank, so
	 * {"defaultName":"A","bucket":" "} fails on bucket. Neither key is connectionType, so the
	 * connection type check in that validator never applies here.
	 */
	private static final String [] COSLOCATION_POST_MANDATORY_PAYLOAD = new String [] {"defaultName", "bucket"};
	
	/**
	 * The base constructor creates CMService from the request's content manager, trusted content
	 * manager and query params, then wraps it in the connection and location services that the
	 * handlers use.
	 */
	public CosLocationResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
		super(servletRequest, jaxrsRequest);
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET", value = "Get the list of all locations", response = Response.class, 
	notes = "Get the list of all locations."
	+ "\nSample response TBD.")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "Not found"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getCosLocations() {
		// The service's Response is returned unchanged, with no payload check and no
		// EndpointProperty.
		return m_cosLocService.getAllLocations();
	}

	/**
	 * Create COS Location under a given connection id (storeID)
	 */
	@POST
	@Path("/{idofconnection}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = "canManageCloudConnections")
	@ApiOperation(httpMethod = "POST", value = "Create a COS location for the connection in CM.", response = Response.class, 
	notes = "Create a COS location for the given connection ID. Region is required for IBM and Amazon S3 storage providers, endpointUrl is not required. For any other S3 providers - endpointUrl and regions maybe passed optionally"
	+ "\n\nSample payload:"
	+ "\n{\r\n" 
	+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"MyLocation\",\r\n"
	+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>region</b>\": \"eu-de\",\r\n"
	+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>endpointUrl</b>\": \"https://s3.eu-de.cloud-object-storage.appdomain.cloud\",\r\n"
	+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>bucket</b>\": \"MyBucket\",\r\n"
	+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>prefix</b>\": \"MyFolder\"\r\n"
	+ "}"
	+ "\n\n\n"
	+ "Sample response:" 
	+ "\n{\r\n"
	+ "&nbsp;&nbsp;\"data\":["
	+ "\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;{"
	+ "\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "\"<b>id</b>\"" + ": " + "\"" + "iF4B913AA3730437990D843EFA70EF5E5" + "\"" + "," 
	+ "\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "\"<b>defaultName</b>\"" + ": " + "\"" + "MyLocation" + "\""
	+ "\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;}"
	+ "\r\n" + "&nbsp;&nbsp;&nbsp;"
	+ "]\r\n"
	+ "}"
	, produces = MediaType.APPLICATION_JSON)
	@ApiResponses(value = { @ApiResponse(code = 201, message = "Created"), 
		@ApiResponse(code = 400, message = "Bad Request"),
		@ApiResponse(code = 403, message = "Forbidden"), 
		@ApiResponse(code = 409, message = "Conflict"), 
		@ApiResponse(code = 404, message = "Not found"),
		@ApiResponse(code = 500, message = "Server internal error") })
	public Response createCosLocation(
			@ApiParam(value = "Connection ID", required = true) @PathParam("idofconnection") @NotNull String id,
			@ApiParam(value = "The location details", required = true) @NotNull JsonObject inputPayload) {
		
		// A null result means the payload passed. Checking stops at the first bad key, so a body
		// missing both fields reports only defaultName, and an empty body gets the empty-payload
		// message instead.
		String errorMsg = validatePostPayload(inputPayload, COSLOCATION_POST_MANDATORY_PAYLOAD);
		if(errorMsg != null) {
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, errorMsg);
		}
		// The path id is the parent connection's store id, and the new location is created under
		// it. The endpoint path here is plain "/coslocations" without the id.
		return m_cosLocService.createLocation(this, id, inputPayload, new EndpointProperty ("POST", PATH));
	}

	/**
	 * Returns location by ID together with the connection credentials. Restricted to trusted callers by the trust verification filter.
	 */
	@ITrustVerificationFilter(services = "COS-SERVICE")
	@GET
	@Path("/{idoflocation}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET", value = "Get COS location associated with the given ID. Returns connection credentials as well", response = Response.class, 
	notes = "Get COS location associated with the given ID.")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 400, message = "Bad request"),
			@ApiResponse(code = 404, message = "Not found"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getLocationByIdWithConnectionCred(@ApiParam("Location ID") @PathParam("idoflocation") @NotNull String id) { 
		// Unlike the UI, update and delete handlers, this path keeps the "{idoflocation}" template
		// rather than the real id.
		EndpointProperty endPoint = new EndpointProperty ("GET", "/coslocations/{idoflocation}");
		// The response includes the parent connection's credentials, which is why this route uses
		// the trust verification filter for COS-SERVICE instead of a capability check.
		return m_cosLocService.getLocationByIDWithConnectionCred(this, id, endPoint);
	}
	
	/**
	 * Returns only location's own properties
	 */
	@GET
	@Path("/{idoflocation}/ui")
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = "canManageCloudConnections")
	@ApiOperation(httpMethod = "GET", value = "Get COS location associated with the given ID. Returns CM specific properties", response = Response.class, 
	notes = "Get COS location associated with the given ID.")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "Not found"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getLocationByIdForUi(@ApiParam("Location ID") @PathParam("idoflocation") @NotNull String id) {
		// For id "abc" this builds "/coslocations/abc/ui".
		String apiPath = PATH + "/" + id + "/ui";
		// This view returns only the location's own properties, without the connection credentials
		// returned by the route above.
		return m_cosLocService.getLocationByID(this, id, new EndpointProperty ("GET", apiPath));
	}

	/**
	 * Updates given COS location.
	 */
	@PUT
	@Path("/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = "canManageCloudConnections")
	@ApiOperation(httpMethod = "PUT", value = "Update the given COS location.", response = Response.class, 
	notes = "Update the properties of the given coslocation ID (" + "id" + ")."
	+ "\n\nSample payload:"
	+ "\n{\r\n"
	+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"NewLocation\",\r\n"
	+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>bucket</b>\": \"NewBucket\",\r\n"
	+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>region</b>\": \"NewRegion\",\r\n"
	+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>endpointUrl</b>\": \"s3.au-syd.cloud-object-storage.appdomain.cloud\",\r\n"
	+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>prefix</b>\": \"NewPrefix\"\r\n"
	+ "}"
	+ "\n\n\n"
	+ "Sample response:"
	+ "\n{"
	+ "\r\n" + "&nbsp;&nbsp;" + "\"data\":["
	+ "\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;{"
	+ "\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "\"<b>id</b>\"" + ": " + "\"" + "iF4B913AA3730437990D843EFA70EF5E5" + "\"" + "," 
	+ "\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "\"<b>defaultName</b>\"" + ": " + "\"" + "Location1" + "\"" + ","
	+ "\r\n" + "&nbsp;&nbsp;&nbsp;&nbsp;}"
	+ "\r\n" + "&nbsp;&nbsp;&nbsp;"
	+ "]"
	+ "\r\n" + "}"
	, produces = MediaType.APPLICATION_JSON)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success"), 
		@ApiResponse(code = 204, message = "No Content"),
		@ApiResponse(code = 400, message = "Bad Request"), 
		@ApiResponse(code = 404, message = "Not found"),
		@ApiResponse(code = 500, message = "Server internal error") })
	public Response updateLocation(
			@PathParam("id") @NotNull String id, 
			@ApiParam(value = "The location details", required = true) @NotNull JsonObject objectIn    ) {
		// The first array lists the properties an update may carry, and the second names
		// defaultName and bucket. Whatever message the validator returns is logged and sent back
		// as the 400 body.
		String errorMsg = validatePutPayload(objectIn, COSLOCATION_PUT_PAYLOAD, new String[]{ "defaultName", "bucket" });
		if(errorMsg != null) {
			LOG.error("updateLocation - bad request : {}", errorMsg);
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, errorMsg);
		}
		
		// For id "abc" the endpoint path is "/coslocations/abc".
		return m_cosLocService.updateCosLocation( this, id, objectIn, new EndpointProperty ("PUT", PATH + "/" + id) ); 
	}

	/**
	 * deleteCosObject asks CMService to delete with force and recursive both set to true. A
	 * deleted count below 1 gives 404 and anything else gives 204. A SoapException is mapped by
	 * handleKnownCMErrors, and any other exception gives 500.
	 */
	@DELETE
	@Path("/{id}")
	@ICapabilitiesFilter(capabilities = "canManageCloudConnections")
	@ApiOperation(value = "Delete the given COS location", notes = "Delete the given COS connection.")
    public Response deleteCosLocation(
    		@PathParam("id") @NotNull String id ) throws Exception {
		
		return  deleteCosObject (id, new EndpointProperty("DELETE", PATH + "/" + id));
    }
	
	
}
