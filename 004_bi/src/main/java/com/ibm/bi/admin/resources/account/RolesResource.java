package com.ibm.bi.admin.resources.account;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/roles")
@Api(value = "Roles", description = "Role APIs")
public class RolesResource extends BaseAccountResource
{
	public RolesResource (@Context HttpServletRequest servletRequest,
			@Context Request jaxrsRequest) throws Exception
	{
		super(servletRequest, jaxrsRequest);
	}

	private final String ENDPOINT_PATH_ROLES_ID_CAPABILITIES = "/roles/{id}/capabilities";
	private final String ENDPOINT_PATH_ROLES_ID_LICENSE = "/roles/{id}/license";

	/**
	 * This method gets role capabilities based on its storeId.
	 *
	 * @param storeid The storeid of the role.
	 * @return Response containing role capabilities.
	 * @throws Exception
	 */
	@GET
	@Path("/{id}/capabilities")
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = {
		"canUseCapabilitiesTool",
		"canUseAdministrationPortal"
	})
	@ApiOperation(value = "Get capabilities of a role", notes = "Get capabilities of role based on its storeid")
	public Response getRoleCapabilities (
		@ApiParam(required = true, value = "a role storeid") @PathParam("id") String storeid
	)
		throws Exception
	{
		EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_ROLES_ID_CAPABILITIES);
		JsonObject result = getCapabilities(storeid, "role", endPoint);
		return responder.cmQueryResponse(result, false);
	}

	/**
	 * This method gets role license level based on its storeId..
	 *
	 * @param storeid The storeid of the role.
	 * @return Response containing role license.
	 * @throws Exception
	 */
	@GET
	@Path("/{id}/license")
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = {
		"canUseAdministrationPortal"
	})
	@ApiOperation(value = "Get license level of a role", notes = "Get license level of a role based on its capability assignments")
	public Response getRoleLicense (
		@ApiParam(required = true, value = "a role storeid") @PathParam("id") String storeid
	)
		throws Exception
	{
		EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_ROLES_ID_LICENSE);
		JsonObject result = getLicenseLevel(storeid, "role", endPoint);
		return responder.cmQueryResponse(result, false);
	}

	/**
	 * @param data
	 *            Request description
	 * @param storeID
	 *            Object's store ID descriptor.
	 * @return Response The response to the user request to update the
	 *         capability information associated with the object.
	 * @throws Exception
	 *             When unable to update the capability information.
	 */
	@PUT
	@Path("/{id}/capabilities")
	@Consumes(MediaType.APPLICATION_JSON)
	@ApiOperation("Update role capabilties")
	
	public Response putRoleCapabilities(
		@ApiParam("Object definition.") JsonArray data,
		@PathParam("id") String storeID
		)
		throws Exception
	{
		EndpointProperty endPoint = new EndpointProperty("PUT", ENDPOINT_PATH_ROLES_ID_CAPABILITIES);
		updateCapabilities(storeID, "role", data, endPoint);
		return responder.noContent();
	}
	
}
