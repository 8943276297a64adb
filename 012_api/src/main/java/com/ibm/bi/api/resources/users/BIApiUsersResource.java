package com.ibm.bi.api.resources.users;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.validation.constraints.NSID;
import com.ibm.bi.api.validation.constraints.User;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.IOException;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST resource methods for maintaining BI API&#39;s user resource.
 */
@Api(value = "/users", description = "Create, modify or delete users.")
@Path("users")
public class BIApiUsersResource extends BIApiUGRResource {
	/**
	 * The %s receives the URL-encoded identity, so characters such as & or = in an email cannot
	 * add or change query parameters.
	 */
	private static final String USERS_PATH =  "/bi/v1/accounts?fields=id,type,defaultName,tenantID&idSearchFilter=%s"; 

	/**
	 * Get the user whose identity matches the given parameter.
	 * 
	 * @param identity the user&#39;s identifier, typically email. 
	 * @return Information about the user whose identity matches the given parameter. 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Retrieve the user with the given identity.")
	@ApiResponses({ @ApiResponse(code = 200, message = "Successful operation."),
		@ApiResponse(code = 401, message = "Authentication required.") })
	public Response getUser(
		@ApiParam(value="Unique identity of the user. (e.g. email)", name="identity", required=true)
		@QueryParam("identity") @NotNull String identity) {

		try (RESTClient client = getClient()) {
			int responseCode = client.getResource(String.format(USERS_PATH, HttpUtils.urlEncode(identity)));

			
			if (success(responseCode)) {
				final JsonArray users;
				try {
					// A list is massaged into {"users": [...]}; if the response is no list, the caller
					// gets the backend status with no body.
					users = ((JsonObject) massageResponse(client.getResponseAsJsonObject())).getArray(getPathRoot());
				} catch (Exception e) {
					return buildResponse(client, responseCode, null).build();
				}
				if (users == null) {
					return buildResponse(client, responseCode, null).build();
				}
				// A successful search with no matches becomes 404. One match is unwrapped to a
				// single object. Several matches are returned as the array.
				switch (users.size()) {
					case 0: return Response.status(Response.Status.NOT_FOUND).build();
					case 1: return buildResponse(client, responseCode, users.get(0)).build();
					default: return buildResponse(client, responseCode, users).build();
				}
			}
	
			// Non-success backend codes are passed through unchanged, with no entity.
			return buildResponse(client, responseCode, null).build();

		} catch (IOException ioe) {
			throw new BIApiException(ioe, MessageKeys.INTERNAL_ERROR);
		}
	}
	
	/**
	 * Create a new user in the namespace.
	 * 
	 * @param nsid the namespace id. 
	 * @param newUser a CAMUser representation. The identity value is mapped to the CAMIdentity.
	 * <pre>
	 * {
	 *   "defaultName": "user name", "identity": "unique-identifier"
	 * }
	 * </pre>
	 * 
	 * @return the operation status.
	 */
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })   
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Add a user to the namespace.")
	@ApiResponses({ @ApiResponse(code = 201, message = "Successful operation."),
		@ApiResponse(code = 401, message = "Authentication required.") })
	public Response addUser(@ApiParam(value="namespace id", name="nsid", required=true)
		@NotNull(message = "{com.ibm.bi.api.validation.NamespaceID.message}") 
		@QueryParam("nsid") @NSID String nsid,
		@ApiParam(value="user object: {\"defaultName\": \"name\",\"identity\": \"uniqueidentifier\"}", name="user", required=true)
		@User JsonObject newUser ) {

		try (RESTClient client = getClient()) {
			// Users are created under the namespace's store id, not under the nsid the caller
			// sent. The lookup opens its own client.
			final String nsStoreID = getStoreID(nsid);
			if (nsStoreID == null) {
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			
			// The backend expects camIdentity, so identity is copied across and then removed so
			// only the renamed key is sent. This changes the request object in place.
			newUser.set("camIdentity", newUser.getString("identity"));
			newUser.remove("identity");
			
			int responseCode = client.createResource("/bi/v1/users?pid="+nsStoreID, MediaType.APPLICATION_JSON, newUser);
			
			if (success(responseCode)) {
				// Any success code from the backend is reported as 201, the code declared for this
				// operation.
				responseCode = Response.Status.CREATED.getStatusCode();
			} 

			return buildResponse(client, responseCode, null).build();

		} catch (IOException ioe) {
			throw new BIApiException(ioe, MessageKeys.INTERNAL_ERROR);
		}
	}

	/**
	 * Use the <code>/bi/v1/namespaces</code> resource to retrieve the store id for the given namespace id.
	 * 
	 * @param nsPath the namespace ID of the namespace for which the store id is retrieved.
	 * 
	 * @return the namespace store id. 
	 * @throws IOException on error.
	 */
	private String getStoreID(String nsPath) throws IOException {
		// This client is closed before addUser issues the create on its own client.
		try (RESTClient client = getClient()) {
			JsonObject ns = client.getResource("/bi/v1/namespaces", MediaType.APPLICATION_JSON);
			return getNamespaceStoreID(nsPath, ns);
		}
	}
	
	/**
	 * Find the entry in the given namespace data whose defaultName matches the
	 * given namespace ID.
	 * 
	 * @param ns the Json representation of the namespaces.
	 * @return the id of the matching entry, or null if there is none.
	 */
	private String getNamespaceStoreID(String nsID, JsonObject ns) {
		// Every element of data is cast to JsonObject. Matching is exact and case-sensitive on
		// defaultName, and the first match wins.
		final JsonArray data = ns.getArray("data");
		for (Object o : data) {
			if (nsID.equals(((JsonObject) o).getString("defaultName"))) {
				return ((JsonObject) o).getString("id");
			}
		}
		return null;
	}
	
}
