/*
 * Serves GET /routingrules and returns the routing table followed by the combined routing hints as
 * JSON. Each request creates a RoutingRulesImpl and hands it the content manager and servlet
 * request held by the BaseResource superclass.
 */
package com.ibm.bi.admin.resources.system;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.json.JsonArray;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/routingrules")
@Api(value = "/Routing Rules", description = "Admin routing rules")
public class RoutingRulesResource extends BaseResource {
	/**
	 * Sent with every content manager query as part of the EndpointProperty built in getRules.
	 */
	private static final String ENDPOINT_PATH_ROUTINGRULES = "/routingrules";
	// LOGGER
	private static final Logger logger = LoggerFactory
			.getLogger((RoutingRulesResource.class));

	public RoutingRulesResource(@Context HttpServletRequest servletRequest,
			@Context Request jaxrsRequest) throws Exception {
		super(servletRequest, jaxrsRequest);

	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get Rules.", notes = ("Get the rules that have been configured in the system."))
	public Response getRules() throws Exception {
		logger.debug("getRules entered.");
		RoutingRulesImpl rri = new RoutingRulesImpl();
		// Names this endpoint's method and path, and is passed unchanged to each query that
		// getAllRules runs.
		EndpointProperty endPoint = new EndpointProperty(
				HttpMethod.GET, ENDPOINT_PATH_ROUTINGRULES);

		JsonArray response = rri.getAllRules(cm, httpServletRequest, endPoint);

		return Response.ok(response).build();
	}

	

}
