/*
 * Exposes GET and PUT on /default_user_profile. Each handler builds an EndpointProperty naming its
 * HTTP method and route, creates a fresh DefaultUserProfileResourceImpl and delegates to it with
 * the inherited biBus and cm. All querying, conversion and error handling therefore happen in the
 * Impl class. GET returns the stored default profile converted for the UI, and PUT converts the
 * posted JSON for the content manager and answers 204 No Content when the update succeeds.
 */
package com.ibm.bi.admin.resources.account;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * This route is repeated as a literal in both EndpointProperty constructions below, so all three
 * must be kept in step.
 */
@Path("/default_user_profile")
@Api(value = "Default User Profile", description = "Default User Profile APIs")
public class DefaultUserProfileResource extends BaseResource {

  /**
   * The biBus and cm fields that the handlers pass on are not declared here, so they come from
   * BaseResource.
   */
  public DefaultUserProfileResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
    super(servletRequest, jaxrsRequest);
  }
  // =======================================================
  public DefaultUserProfileResource() {
    super();
  }
  // ==============================================================================================================================
	/** 
	 * This API is called to get the default user preferences template AKA edit options of accounts. 
	 *
	 */
  // ==============================================================================================================================
  @GET
  @Produces( { MediaType.APPLICATION_JSON })
  @ApiOperation(value = "Get default user profile", notes = "Get default user profile. Any value which is null is not included in the json response")
  public Response getDefaultUserProfile( ) throws Exception {
    // Built before delegation because the Impl passes it on to cm.query.
    EndpointProperty endPoint = new EndpointProperty(HttpMethod.GET, "/default_user_profile");
    // A new Impl per request is enough: it has no instance fields, only static constants and a
    // logger.
    DefaultUserProfileResourceImpl dup = new DefaultUserProfileResourceImpl();
    // The Impl catches every exception, logs only its message and returns a 500. If the profile is
    // not found, the response is a 200 with a null entity.
    return dup.getDefaultUserProfile(biBus, cm, endPoint);
  }
	
  // ==============================================================================================================================
	/** 
	 * This API is called to update the default user preferences template.
	 * @param data A JSON object with the default user profile template.
	 * 
	 */
  // ==============================================================================================================================
  @PUT
  @Consumes(value = { MediaType.APPLICATION_JSON })
  @ApiOperation(value = "Update default user profile", notes = "Update default user profile\n" +
      "Properties which are part of Accounts->Options should updated all together." +
      "Example of payload:\n" +
      "{\n" + 
      "            \"timeZoneID\": \"America\\/Panama\",\n" +
      "            \"format\": \"HTML\",\n" + 
      "            \"productLocale\": null,\n" + 
      "            \"contentLocale\": null,\n" + 
      "            \"biDirectionalFeaturesEnabled\": false,\n" + 
      "            \"baseTextDirection\": \"Auto\",\n" + 
      "            \"accessibilityFeatures\": false,\n" + 
      "            \"showHiddenObjects\": false,\n" + 
      "            \"linesPerPage\": 25,\n" + 
      "            \"email\": null,\n" + 
      "            \"type\": \"account\"\n" +
      "}")
  public Response updateUserPreferencesTemplate(@ApiParam("default user profile template") JsonObject data) throws Exception {
    // The posted body has already been bound to a JsonObject by JAX-RS because of @Consumes JSON.
    DefaultUserProfileResourceImpl dup = new DefaultUserProfileResourceImpl();
    EndpointProperty endPoint = new EndpointProperty(HttpMethod.PUT, "/default_user_profile");
    // Any exception from the conversion or from the update becomes a logged 500. Otherwise the
    // response is 204 with no body.
    return dup.updateDefaultUserProfile(biBus, cm, data, endPoint);
  }
}
