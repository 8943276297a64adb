/*
 * Exposes create, read, update and delete of secure gateway destinations as JSON REST endpoints
 * under one gateway's path, with the class tagged by a capabilities filter naming
 * canUseDataSourcesTool. Each handler builds an EndpointProperty naming its verb and route
 * template, logs it, checks the path ids, then hands the work to request helpers held by the base
 * resource (m_destRequest, and m_statusRequest for creation). Each handler turns helper results
 * and exceptions into a Response with the base class's response builders, so no exception leaves
 * it. Handlers keep no state between calls apart from what the base resource holds.
 */
package com.ibm.bi.admin.securegateway.resources;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.admin.securegateway.request.CMRequest;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ICapabilitiesFilter;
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
 * Class that handles REST requests /destinations
 * 
 *
 */
@Path("/securegateways/{sgID}/destinations")
@ICapabilitiesFilter(capabilities = {"canUseDataSourcesTool"})
@Api(value="Destinations", description = "Secure Gateway Destination APIs")
public class SGDestinationsResource extends SecureGatewayBaseResource {

	// One static logger for the class: every handler logs an info line with its endpoint on entry
	// and an error line on each failure path.
	private static final Logger LOG = LoggerFactory.getLogger(SGDestinationsResource.class);

	// JAX-RS supplies both arguments through @Context when it builds the resource; they go
	// straight to the base constructor, and anything that constructor throws propagates.
	public SGDestinationsResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
		super(servletRequest, jaxrsRequest);
	}

	// Not a REST endpoint, since it has no HTTP annotation; Java callers use it to pass a new
	// servlet request, JAX-RS request, CM request, capabilities and content manager to the base
	// class, all unchanged.
	public void updateSGDestinationsResource(HttpServletRequest servletRequest, Request jaxrsRequest, CMRequest cmRequest, UserCapabilities capabilities,ContentManager cm) throws Exception {
		// call the base resource update method.
		updateSecureGatewayBaseResource(servletRequest, jaxrsRequest, cmRequest, capabilities,cm);
	}
	
	
	/* *****************************************************
	 *  GET DESTINATIONS
	 * ***************************************************** 
	 */
	
	/**
	 * Get the list of destinations of the given secure gateway
	 * 
	 * 
	 * @param sgID
	 * 
	 * @return all the destinations
	 * @throws IOException
	 */
	@GET
	@Path("/securekey")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET",
    value = "Get the list of destinations with associated securkeys of the given secure gateway.",
    response = Response.class,
    notes = "Get the list of destinations with associated securkeys for the given secure gateway ID.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "Not found"), 
			@ApiResponse(code = 500, message = "Internal server error") })

	public Response getSGDestinationsWithSecurekey(
			@ApiParam(value = "Secure Gateway ID") @PathParam("sgID") String sgID
			) throws IOException {

		// The endpoint descriptor is built before validation, so even a rejected call is logged
		// with its verb and route.
		EndpointProperty endPoint = new EndpointProperty("GET", "/securegateways/{sgID}/destinations/securekey");
		
		LOG.info("getSGDestinationsWithSecurekey() is called: " +  endPoint.toString());
		// StringUtils.isEmpty is true for both null and "", so either gives 400 before any helper
		// runs; a blank id such as " " is not empty and goes on to the helper.
		if (StringUtils.isEmpty(sgID)) {
			LOG.error("Unable to get secure gateway destination info, gateway id is empty.");
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Empty secure gateway id.");
		}

		// Starts as null and is always set by either the try body or the catch before it is
		// returned.
		Response response = null;
		try {
			// Uses the same helper as the per-destination securekey endpoint, but passes an empty
			// string where that endpoint passes dID; the helper's result is wrapped by the base
			// buildResponse.
			response = buildResponse(m_destRequest.getDestinationByIDWithSecurkey(this, sgID, "", endPoint));
		} catch (Exception e) {
			// Any exception from the helper or from buildResponse becomes a 500 carrying only the
			// exception message; the full exception goes to the log line below.
			response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
			LOG.error("getSGDestinationsWithSecurekey() - failed to get destination list with secure key, exception: " + e);
		}

		return response;

	}
	
	

	/**
	 * Get the list of destinations of the given secure gateway
	 * 
	 * 
	 * @param sgID
	 * 
	 * @return all the destinations
	 * @throws IOException
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET",
    value = "Get the list of destinations of the given secure gateway.",
    response = Response.class,
    notes = "Get the list of destinations for the given secure gateway ID.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "Not found"), 
			@ApiResponse(code = 500, message = "Internal server error") })

	public Response getSGDestinations(
			@ApiParam(value = "Secure Gateway ID") @PathParam("sgID") String sgID
			) throws IOException {

		// Same structure as the securekey list handler; only the route and the helper call differ.
		EndpointProperty endPoint = new EndpointProperty("GET", "/securegateways/{sgID}/destinations");
		
		LOG.info("getSGDestinations() is called: " +  endPoint.toString());
		// A null or "" gateway id gives 400 with no helper call.
		if (StringUtils.isEmpty(sgID)) {
			LOG.error("Unable to get secure gateway destination info, gateway id is empty.");
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Empty secure gateway id.");
		}

		Response response = null;
		try {
			// Lists the gateway's destinations through getDestinationList; a failure falls to the
			// catch and becomes a 500 with the exception message.
			response = buildResponse(m_destRequest.getDestinationList(this, sgID, endPoint));
		} catch (Exception e) {
			response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
			LOG.error("getSGDestinations() - failed to get destination list, exception:  " + e);
		}

		return response;

	}

	
	/**
	 * Get the destination info using destination id
	 * 
	 * @param sgID
	 * @param dID
	 * 
	 * @return destination object
	 */
	
	@GET
	@Path("/{dID}/securekey")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET",
    value = "Get destination given secure gateway and destination ID.",
    response = Response.class,
    notes = "Get destination given secure gateway ID and destination ID. Returns the securekey associated with the destination a well")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "Not found"), 
			@ApiResponse(code = 500, message = "Internal server error") })
	
	public Response getSGDestinationsByIdWithSecurekey(
			@ApiParam(value = "Secure Gateway ID") @PathParam("sgID") String sgID,
			@ApiParam(value = "Destination ID") @PathParam("dID") String dID
			) {
		
		// The info line logs the name getDestinationById, shared with the plain by-id handler; the
		// route in the endpoint descriptor is what tells the two apart in the log.
		EndpointProperty endPoint = new EndpointProperty("GET", "/securegateways/{sgID}/destinations/{dID}/securekey");
		LOG.info("getDestinationById() is called: " + endPoint.toString());
		// Both ids must be non-empty; if either is null or "", the call ends with 400 and no
		// helper call.
		if (StringUtils.isEmpty(sgID) || StringUtils.isEmpty(dID)) {
			LOG.error("Unable to get destination info, gateway id or destination id is empty.");
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Empty secure gateway id or destination id.");
		}

		Response response = null;
		try {
			// Passes the real dID to the same securekey helper that the list endpoint calls with
			// an empty id.
			response = buildResponse(m_destRequest.getDestinationByIDWithSecurkey(this, sgID, dID, endPoint));
		} catch (Exception e) {
			// Exceptions turn into 500 with the exception message, as in the other read handlers.
			response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
			LOG.error("getSGDestinationsByIdWithSecurekey() - failed to get destination by id, exception: " + e);
		}

		return response;
		
	}

	
	/**
	 * Get the destination info using destination id
	 * 
	 * @param sgID
	 * @param dID
	 * 
	 * @return destination object
	 */
	
	@GET
	@Path("/{dID}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET",
    value = "Get the properties of the given secure gateway and destination",
    response = Response.class,
    notes = "Get the properties of the given secure gateway and destination ID.\r\n" + 
    		"{\r\n" + 
    		"&nbsp;&nbsp;\"data\": &nbsp;&nbsp;&nbsp;[\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>owner</b>\": [\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>type</b>\":\"account\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"admin\"\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;],\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>created_at</b>\": \"2019-05-31T20:04:45.865Z\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>destinationID</b>\": \"NktotseF4w4_FnHhE\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>type</b>\": \"gatewayDestination\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>dataserver_connections</b>\":[\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>id</b>\": \"i35DF953246D740B19FA93A253A23F442\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"DSC\"\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;]\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>securityToken</b>\": \"xyz\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>hostname</b>\": \"zyx.ibmcloud.com\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>port</b>\": 15059,\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>connection_info</b>\": {\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>OnPremHost</b>\": \"xyz.com\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>clientPort</b>\": null,\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>OnPremPort</b>\": 1234,\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>sni</b>\": \"\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>Password</b>\": \"\"\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;},\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>modificationTime</b>\": \"2019-05-31T20:04:48.864Z\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>tenantID</b>\": \"\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>invalid</b>\": false,\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>blockedByACL</b>\": false,\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>id</b>\": \"i8E36FA629C9046159B604831893AE7D7\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"Acme Destination\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>gatewayID</b>\": \"NktotseF4w4_tm1ams_dedicated\",\r\n" + 
    		"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>status</b>\": \"ENABLED\"\r\n" + 
    		"    &nbsp;&nbsp;&nbsp;&nbsp;}\r\n" + 
    		"&nbsp;&nbsp;&nbsp;]\r\n" + 
    		"}")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "Not found"), 
			@ApiResponse(code = 500, message = "Internal server error") })

	public Response getDestinationById(
			@ApiParam(value = "Secure Gateway ID") @PathParam("sgID") String sgID,
			@ApiParam(value = "Destination ID") @PathParam("dID") String dID
			) {

		// Returns one destination's properties, in the shape of the sample in the API notes.
		EndpointProperty endPoint = new EndpointProperty("GET", "/securegateways/{sgID}/destinations/{dID}");
		
		LOG.info("getDestinationById() is called: " +  endPoint.toString());
		// A null or "" value for either sgID or dID is rejected with 400 before the helper runs.
		if (StringUtils.isEmpty(sgID) || StringUtils.isEmpty(dID)) {
			LOG.error("Unable to get destination info, gateway id or destination id is empty.");
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Empty secure gateway id or destination id.");
		}

		Response response = null;
		try {
			// getDestinationByID differs from the securekey variant only in the helper method it
			// calls; the result is wrapped by buildResponse.
			response = buildResponse(m_destRequest.getDestinationByID(this, sgID, dID, endPoint));
		} catch (Exception e) {
			response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
			LOG.error("getDestinationById() - failed to get destination by id, exception: " + e);
		}

		return response;
	}

	
	
	/* *****************************************************************************************
	 *  UPDATE DESTINATION
	 * ***************************************************************************************** 
	 */
	
	/**
	 * Update destination 
	 * 
	 * @param inputPayload
	 * @param sgID
	 * @param dID
	 * 
	 * @return destination object
	 */
	@PUT
	@Path("/{dID}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "PUT", 
	        value = "Update the given destination.", 
	        response = Response.class, 
	        notes =  "Update the properties of the given destination (dID) for the given secure gateway (sgID).\n\n" +
	        		 "Sample payload:\n" + 
	        		 "{\r\n" + 
	        		 "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"My destination NEW name\",\r\n" + 
	        		 "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>host</b>\": \"my_on_prem_host.com\",\r\n" + 
	        		 "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>port</b>\": 50000,\r\n" + 
	        		 "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>enabled</b>\": true\r\n" + 
	        		 "}\n\n\n" + 
	        		 "Sample response:\n" + 
	        		 "{\r\n" + 
	        		 "&nbsp;&nbsp;\"data\":[\r\n" + 
	        		 "&nbsp;&nbsp;&nbsp;&nbsp;{\r\n" + 
	        		 "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>id</b>\": \"iF4B913AA3730437990D843EFA70EF5E5\",\r\n" + 
	        		 "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"New name\",\r\n" + 
	        		 "&nbsp;&nbsp;&nbsp;&nbsp;}\r\n" + 
	        		 "&nbsp;&nbsp;&nbsp;]\r\n" + 
	        		 "}")
	
	@ApiResponses({
		@ApiResponse(code = 200, message = "Success"),
	    @ApiResponse(code = 404, message = "Not found"),
	    @ApiResponse(code = 500, message = "Server internal error")})
	
	public Response updateSGDestination (

			@ApiParam(value = "Secure Gateway ID", required = true) @PathParam("sgID") String sgID,
			@ApiParam(value = "Destination ID", required = true) @PathParam("dID") String dID,
			@ApiParam(value = "The destination details", required = true) JsonObject inputPayload
			) {

		// Unlike the read handlers, the helper here returns a finished Response, which the handler
		// passes on instead of wrapping it.
		EndpointProperty endPoint = new EndpointProperty("PUT", "/securegateways/{sgID}/destinations/{dID}");
		
		LOG.info("updateDestination() is called: " + endPoint.toString());
		// Only the path ids are checked; inputPayload is handed to the helper as received, with no
		// null check here.
		if (StringUtils.isEmpty(sgID) || StringUtils.isEmpty(dID)) {
			LOG.error("Unable to update secure gateway, gateway id or destination id is empty.");
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Empty secure gateway id or destination id.");
		}

		try {

			// The helper builds the whole response, status included; the handler only inspects it.
			Response resp = m_destRequest.updateDestination(this, inputPayload, sgID, dID, endPoint);
			// 404 and 400 are only logged, and the response is returned with its status unchanged,
			// for example a 404 from the helper reaches the client as 404; any other status passes
			// through with no log line.
			if (resp.getStatus() == 404) {
				LOG.error("Error when updating the secure gateway properties - ID not found: {} ", dID);
			} else if (resp.getStatus() == 400) {
				LOG.error("Unable to update destination {} with status {} ", dID, resp.getStatus());
			}

			return resp;

		} catch (Exception e) {
			// Exceptions become 400 here, not the 500 the read handlers use, and the message
			// appends the exception's toString, so the client sees its class name and message.
			LOG.error("updateSGDestination() - failed to update destination, exception: ", e);
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Exception when updating the secure gateway destination properties - " + e);
		}
	}


	/* *****************************************************************************************
	 *  CREATE A DESTINATION
	 * ***************************************************************************************** 
	 */
	
	
	/**
	 * Create a secure gateway destination.
	 * 
	 * @param sgID the secure gateway id.
	 * @param inputPayload
	 * 
	 * @return SG Destination object
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "POST", 
		          value = "Create a destination for a given secure gateway.", 
		          response = Response.class, 
		          notes = "Create a destination for the given secure gateway ID (sgID).\n\n" +
		        		  "Sample payload:\n" +
		        		  "{\r\n" + 
		        		  "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"My destination name\",\r\n" + 
		        		  "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>host</b>\": \"my_on_prem_host.com\",\r\n" + 
		        		  "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>port</b>\": 50000\r\n" + 
		        		  "}\n\n\n" +
		        		  "Sample response:\n" +
		        		  "{\r\n" + 
		        		  "&nbsp;&nbsp;\"data\":[\r\n" + 
		        		  "&nbsp;&nbsp;&nbsp;&nbsp;{\r\n" + 
		        		  "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>id</b>\": \"iF4B913AA3730437990D843EFA70EF5E5\",\r\n" + 
		        		  "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>defaultName</b>\": \"New name\",\r\n" + 
		        		  "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>destinationID</b>\": \"Mxxxxx1_ng\",\r\n" + 
		        		  "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>status</b>\": \"ENABLED\"\r\n" + 
		        		  "&nbsp;&nbsp;&nbsp;&nbsp;}\r\n" + 
		        		  "&nbsp;&nbsp;&nbsp;]\r\n" + 
		        		  "}",
	                      produces=MediaType.APPLICATION_JSON)
	@ApiResponses({
                @ApiResponse(code = 201,message = "Created"),
                @ApiResponse(code = 403,message = "Forbidden"),
                @ApiResponse(code = 409,message = "Conflict"),
                @ApiResponse(code = 404,message = "Not found"),
                @ApiResponse(code = 500,message = "Server internal error")})
	public Response createSGDestination (

			@ApiParam(value = "Secure Gateway ID", required = true) @PathParam("sgID") String sgID,
			@ApiParam(value = "The destination details", required = true)  JsonObject inputPayload
			) {
		
		// The descriptor's verb is "CREATE" rather than the HTTP method name used by the other
		// handlers' descriptors.
		EndpointProperty endPoint = new EndpointProperty("CREATE", "/securegateways/{sgID}/destinations");
		LOG.info("createSGDestination() is called: " + endPoint.toString());

		// check if can create a new sg destinations 
		try {
			// The limit check runs first, before the payload is checked, so a gateway already at
			// its limit gets 403 even for a payload with missing entries; sgID is not checked for
			// emptiness before this call.
			if (!m_statusRequest.canCreateSG(this, sgID, endPoint)) {
				LOG.error("createSGDestination() - Reach the max limit, unable to create a new destination.");
				return buildFailedResponseMsg(Response.Status.FORBIDDEN, "Can't create more secure gateway destinations.");				
			}
		} catch (Exception e1) {
			// A failure of the limit check itself ends the request with 400 and a generic message;
			// the exception message appears only in the log.
			LOG.error("createSGDestination() - unable to verify the limit number of destinationss. Failed with exception {}", e1.getMessage());
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Can't create secure gateway destinations.");
		}
		
		// getMissingKeysPost returns the names of required keys the payload lacks; a non-empty
		// list gives 400 listing them, for example a payload with only defaultName would report
		// the keys it is missing.
		ArrayList<String> missingEntries = m_destRequest.getMissingKeysPost(inputPayload);
		if (!missingEntries.isEmpty()) {
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, 
					                      "The client created an invalid request with missing entries: " + missingEntries);
		}
		
		try {
			// Creation goes through the content manager from the base class's getTrustedCM, passed
			// with this resource, unlike the other handlers, which pass only the resource.
			ContentManager trustedCM = getTrustedCM();
			// The helper returns a finished Response whose status decides which of the three
			// branches below applies.
			Response resp = m_destRequest.createDestination(trustedCM, this, inputPayload, sgID, endPoint);
			// Any status of 400 or above is logged and returned unchanged, so for example a 409
			// from the helper reaches the client as 409.
			if (resp.getStatus() >= 400) {
				LOG.error("Unable to create the destination, failed with status : {} ", resp.getStatus());
				return resp;
			}
			
			// A plain 200 is rebuilt as 201 CREATED with the same entity; the cast needs the
			// entity to be a JsonObject, and if it is not, the ClassCastException falls to the
			// catch and becomes 400.
			if (resp.getStatus() == 200) {
				return buildResponseStatusObject(Response.Status.CREATED, (JsonObject) resp.getEntity());			
			}
			
			// Any other status below 400, such as 204, passes through unchanged and is not turned
			// into 201.
			return resp;	

		} catch (Exception e) {
			// Exceptions from getTrustedCM, the helper or the cast all end here as 400 with the
			// exception's toString appended to the message.
			LOG.error("createSGDestination() - failed to create destination, exception: ", e);
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Exception while creating destination - " + e);
		}

	}
	
	
	
	

	/* *****************************************************************************************
	 *  DELETE A DESTINATION
	 * ***************************************************************************************** 
	 */
	
	@DELETE
	@Path("/{dID}")
	@ApiOperation(value = "Delete destination given the gateway and destination ID.",
								  notes = "Delete destination given the gateway and destination ID.")
	public Response deleteSGDestination (
			@ApiParam(value = "Secure Gateway ID", required = true) @PathParam("sgID") String sgID,
			@ApiParam(value = "Destination ID", required = true) @PathParam("dID") String dID
			) {

		// Same structure as the update handler, without a payload.
		EndpointProperty endPoint = new EndpointProperty("DELETE", "/securegateways/{sgID}/destinations/{dID}");
		
		LOG.info("deleteSGDestination() is called: " + endPoint.toString());
		// Empty ids here give 404 NOT_FOUND, where the read and update handlers give 400 for the
		// same input.
		if (StringUtils.isEmpty(sgID) || StringUtils.isEmpty(dID)) {
			LOG.error("Unable to delete destination, gateway id or destination id is empty.");
			return buildFailedResponseMsg(Response.Status.NOT_FOUND, "Empty secure gateway id or destination id.");
		}

		try {
			
			// The helper builds the full response; the handler logs on some statuses but always
			// returns it as is.
			Response resp = m_destRequest.deleteDestination(this, sgID, dID, endPoint);		
			// 404 and 400 are each logged with dID; every status, including these, goes back to
			// the client unchanged.
			if (resp.getStatus() == 404) {
				LOG.error("Error when updating the secure gateway properties - ID not found: {}", dID);
			} else if (resp.getStatus() == 400) {
				LOG.error("Unable to delete destination {} with status {} ", dID, resp.getStatus());
			}

			return resp;

		} catch (Exception e) {
			LOG.error("deleteSGDestination() - failed to delete destination, exception: ", e);
			// Exceptions turn into 400 with the exception's toString in the message, matching
			// update and create rather than the 500 of the read handlers.
			return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Exception when deleting the destination  - " + e);
		}
	}



	
}
