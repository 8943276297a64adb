/*
 * Exposes two POST endpoints that test data source connections. Each takes a connection string, a
 * credential and an optional API token from the JSON body, runs a new ConnectionTester against the
 * inherited biBus, and maps its per-connection results to an HTTP response. The unencoded endpoint
 * builds the credential itself from the remaining body fields. The other endpoint takes a
 * credential string that is already encoded.
 */
package com.ibm.bi.admin.resources.datasource;

import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.utils.CredentialHelper;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/datasourceconnection")
@Api("Test data source connection")
public class ConnectionTestResource extends BaseResource {

	public ConnectionTestResource(
			@Context HttpServletRequest servletRequest,
			@Context Request jaxrsRequest
			) throws Exception
	{
		super(servletRequest, jaxrsRequest);
	}
	
	ConnectionTestResource() {
	}

	@POST @Path("test") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Test connection")
	 public Response testConnectionUnencoded(
			 @ApiParam("Object with properties connectionString, userName, password") JsonObject data) {
		 // The fields are removed rather than read, so connectionString and userName stay out of
		 // the object that is encoded as the credential below; userName goes back in under the key
		 // username.
		 String connectionString = (String) data.remove("connectionString");

		 // Build the credential from the user name and password
		 String username = (String) data.remove("userName");
		 if(username != null)
			 data.put("username", username);
		 // Whatever fields are still left in data at this point, such as password and username,
		 // become part of the encoded credential.
		 String credential = CredentialHelper.encode(data);

		 // convert the API token
		 String testApiToken = processApiToken(data);
		 JsonObject result = new ConnectionTester().test(biBus, connectionString, credential, testApiToken);

		 return buildResponse(result);
	 }

	 @POST 
	 @Path("test_with_credential") 
	 @Consumes(MediaType.APPLICATION_JSON) 
	 @Produces(MediaType.APPLICATION_JSON)
	 @ApiOperation(value = "Test connection")
	 public Response testConnection(@ApiParam("Object with properties connectionString, credentialString") JsonObject data) {
		 // Unlike the unencoded endpoint, this one leaves the body unchanged except for
		 // processApiToken removing apiToken.
		 String connectionString = data.getString("connectionString");

		 String credential = data.getString("credentialString");

		 // convert the API token
		 String testApiToken = processApiToken(data);

		 JsonObject result = new ConnectionTester().test(biBus, connectionString, credential, testApiToken);


		 return buildResponse(result);
	 }

	 private Response buildResponse(JsonObject result)
	 {
		 boolean success = false;
		 // Any single entry with success true makes the whole call 200 OK. Only when no entry has
		 // it is the same result body returned with 400, so callers still receive the fault
		 // details.
		 for (JsonObject test : (List<JsonObject>) result.get("data"))
		 {
			 if (Boolean.TRUE == test.getBoolean("success"))
				 success = true;
		 }

		 if (success) {
			 return Response.ok(result).build();
		 } else {
			 return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
		 }	 
	 }
	 
	 /**
	  * Removes apiToken from data. A string value is returned as is, any other non-null value is
	  * encoded with CredentialHelper, and a missing token yields null.
	  */
	 public String processApiToken(JsonObject data) {

		 // create API token
		 String testApiToken = null;
		 Object uiApiToken = data.remove("apiToken");
		 if (uiApiToken != null) {
			 if (uiApiToken instanceof String){
				 testApiToken = (String) uiApiToken;
			 }else {
				 // serialize the json object
				 testApiToken = CredentialHelper.encode(uiApiToken);
			 }
		 }
		 
		 return testApiToken;
	 }

}
