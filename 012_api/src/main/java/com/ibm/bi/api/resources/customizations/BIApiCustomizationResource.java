/*
 * Exposes the role-customization endpoints by forwarding each request to a backend BI REST
 * endpoint and handing the backend's status and body to the inherited buildResponse. The
 * collection GET reads the lensable perspectives together with their definitions. The role GET and
 * PUT both address the same user-profile-settings resource, built from USER_PROFILE_SETTINGS_PATH.
 * Both GET methods open a RESTClient in try-with-resources, parse the body as JSON only when the
 * status is a success, and turn any IOException into a BIApiException with INTERNAL_ERROR. The PUT
 * hands its work to the inherited updateResource.
 */
package com.ibm.bi.api.resources.customizations;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.api.validation.constraints.RoleId;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "/customizations", description = "Manage role customizations.")
@Path("customizations")
public class BIApiCustomizationResource extends BIApiBaseResource {

	/**
	 * String.format replaces the single %s with the role ID, so the PUT and the role GET always
	 * target the same backend resource; for example, role "r1" gives
	 * "/bi/v1/roles/r1/user_profile_settings".
	 */
	private static final String USER_PROFILE_SETTINGS_PATH = "/bi/v1/roles/%s/user_profile_settings";

	/**
	 * List possible customizations.
	 * @throws BIApiException
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "List possible customizations.")
	@ApiResponses(value = {
			@ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Successful operation."),
			@ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED, message = "Authentication required.")
	})
	public Response getCustomizations() throws BIApiException {
		// This stays null when the backend status is not a success, so buildResponse then gets the
		// status with no parsed body.
		JsonArray response = null;
		// The response is built inside the try block, so the client is still open when
		// buildResponse reads from it; it is closed only after that.
		try (RESTClient client = getClient()) {
			// only the lensable perspectives, with their definitions
			final String getPerspectivesUrl = "/bi/v1/perspectives?fields=definition&lensable=true";
			final int httpResponse = client.getResource(getPerspectivesUrl);
			if (success(httpResponse)) {
				// return the perspectives as they come back
				response = client.getResponseAsJsonArray();
			}
			// The backend's status code is passed through unchanged, whether or not it is a
			// success.
			return buildResponse(client, httpResponse, response).build();
		} catch (IOException e) {
			// IOException from the request, from parsing, or from closing the client is reported
			// as an internal error rather than the backend's own status.
			throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
		}
	}
	
	/**
	 * Set the provided customizations to the given role.
	 */
	@PUT
	@Path("{role}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Set the provided customizations to the given role.")
	@ApiResponses(value = {
			@ApiResponse(code = HttpURLConnection.HTTP_NO_CONTENT, message = "Successful operation."),
			@ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED, message = "Authentication required.")
	})
	public Response setCustomization(
			@ApiParam(name = "role", value="Role ID", required = true) 
			@RoleId
			@PathParam("role") 			    String role, 
			@ApiParam(name = "object", value="customization object", required = true)
			@NotNull JsonObject object) {
		// The role is placed directly into the backend path, and the JSON body is forwarded as is
		// with an application/json content type; @RoleId and @NotNull are declared on the
		// parameters.
		return updateResource(String.format(USER_PROFILE_SETTINGS_PATH, role), MediaType.APPLICATION_JSON, object);
	}
	
	/**
	 * Get the customizations applied to the given role.
	 */
	@GET
	@Path("{role}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get the customizations applied to the given role.")
	@ApiResponses(value = {
			@ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Successful operation."),
			@ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED, message = "Authentication required.")
	})
	public Response getCustomizations(
			@ApiParam(name = "role", value="Role ID", required = true) 
			@RoleId
			@PathParam("role") String role) {

		try (RESTClient client = getClient()) {
			JsonObject respObj = null;
			// This reads the same path that setCustomization writes, so a successful PUT should be
			// visible here.
			int responseCode = client.getResource(String.format(USER_PROFILE_SETTINGS_PATH, role));
			if (success(responseCode)) {
				// The body is parsed as a single object here, whereas the collection GET parses an
				// array.
				respObj = client.getResponseAsJsonObject();
			}
			return buildResponse(client, responseCode, respObj).build();
		} catch (IOException e) {
			throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
		}
	}
}
