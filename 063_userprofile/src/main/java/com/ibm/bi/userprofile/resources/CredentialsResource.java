/*
 * Serves the current user's session credential, held in content manager at "~/credential", over
 * REST. GET looks up that object and returns it. POST first copies the request's "parameters" into
 * the SOAP context as form fields and sets the CAM action to generateTC, then runs the same lookup
 * and answers 201 with a Location header. If that POST fails with a CamException, the parameters
 * are added to the exception's prompt as hidden fields before it is rethrown. DELETE removes the
 * object and requires a reported count of exactly one. Each response is passed through
 * context.saveState before it is built.
 */
package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.CamException;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.userprofile.exceptions.CredentialObjectNotFound;
import com.ibm.bi.userprofile.swaggerStubs.login.LogonPrompt;
import com.ibm.bi.userprofile.utilities.LoginSoapContext;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiImplicitParams;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value="/users/~/credentials", description="Operations to manage a user's credentials")
@Path(CredentialsResource.RESOURCE_FORMAT)
public class CredentialsResource extends LogonBaseResource
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsResource.class);
	
	public static final String RESOURCE_FORMAT = "/users/~/credentials";
	/**
	 * Search path relative to the signed-in user; the lookup queries it and deleteCredentials
	 * deletes it, so both act on the same object.
	 */
	private static final String CURRENT_USER_CREDENTIAL = "~/credential";

	/**
	 * Properties requested from content manager for the credential; they are passed to queryCM as
	 * its property list.
	 */
	private static final String[] DEFAULT_PROPERTIES = { "searchPath", "storeID" };

	/** Constructor used for production (i.e., non-junit) deployment */
	public CredentialsResource(@Context HttpServletRequest servletRequest) throws Exception
	{
		// The production path builds a LoginSoapContext; setCamAction casts context to
		// LoginSoapContext, so a context given to the test constructor must be one too for POST to
		// work.
		super(servletRequest, new LoginSoapContext(servletRequest));
	}

	public CredentialsResource(HttpServletRequest servletRequest, HttpServletResponse servletResponse, BiBus bus, SoapContext context)
			throws Exception
	{
		super(servletRequest, servletResponse, bus, context);
	}

	//---------------------------------------------------------------------------------------------
	// Rest APIs
	//---------------------------------------------------------------------------------------------

	/**
	 * Return the current user's credential object
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Retrieves the current credentials object.")
	@ApiResponses({
		@ApiResponse(code=200, message="Returns the credentials object."),
		@ApiResponse(code=404, message="Credential does not exist")
	})
	public Response getCredentials() throws Exception
	{
		LOGGER.trace("getCredentials start");
		disableHttpCaching();

		// get the session credential
		JsonObject credential = getCredentialFromCM();
		// saveState receives the response builder before build(), so state from the context can be
		// added to the outgoing response.
		Response resp = context.saveState(Response.ok(credential)).build();
		
		LOGGER.trace("getCredentials end");
		return resp;
	}

	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Creates a new or replaces an existing credential object.")
	@ApiImplicitParams({
		@ApiImplicitParam (
			dataType="com.ibm.bi.userprofile.swaggerStubs.login.CredentialsRequest",
			paramType="body",
			defaultValue="{}")
	})
	@ApiResponses({
		@ApiResponse(code=401, message="Authentication required", response=LogonPrompt.class),
		@ApiResponse(code=201, message="Returns the created credentials object.")
	})
	public Response createCredentials( @ApiParam(access="internal") JsonObject request) throws Exception
	{
		LOGGER.trace("createCredentials start");
		// Form fields must be in the context before the query below, because that query is the bus
		// call that carries them; a null request adds nothing here.
		addParametersToContext(request);

		// The action is set before getCredentialFromCM so the query runs with generateTC on the
		// context rather than as a plain lookup.
		setCamAction(LoginSoapContext.CAMAction.generateTC);
		try
		{
			// get the session credential
			JsonObject credential = getCredentialFromCM();
			
			// return created values
			Response resp = context.saveState(Response.status(Response.Status.CREATED)
					.header("Location", getLocationPath(RESOURCE_FORMAT))
					).entity(credential).build();
			
			LOGGER.trace("createCredentials end");
			return resp;
		}		
		catch (CamException exception)
		{
			// Each request parameter whose name is not already in the prompt's displayObjects is
			// appended there as a hidden field. The client then gets its own values back in the
			// error details.
			addParametersToException(request, exception);
			throw exception;
		}
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="deletes an existing credential object.")
	@ApiResponses({
		@ApiResponse(code=200, message="delete ok"),
		@ApiResponse(code=404, message="object did not exist")
	})
	public Response deleteCredentials() throws Exception
	{
		LOGGER.trace("deleteCredentials start");
		// Deletes by the relative path with null options; the result is read as a Long count of
		// removed objects.
		Long deleteCount = (Long)bus.contentManager.delete(new JsonArray(new Object[]{CURRENT_USER_CREDENTIAL}), null);
		// A null result or any count other than one is reported as not found; for example, 0 when
		// the user has no credential.
		if( deleteCount == null || deleteCount != 1)
		{
			throw new CredentialObjectNotFound();
		}
		
		LOGGER.trace("deleteCredentials end");
		return context.saveState(Response.ok(new JsonObject())).build();
	}
	
	/**
	 * Query CM for current user's credential
	 * @return JsonObject containing the credential
	 * @throws CredentialObjectNotFound if there is no credential
	 */
	JsonObject getCredentialFromCM() throws Exception
	{
		// queryCM also copies request details such as method, host and user agent into the context
		// as environment variables before it queries.
		JsonArray results = queryCM(CURRENT_USER_CREDENTIAL, DEFAULT_PROPERTIES);
		if( results == null)
		{
			LOGGER.trace("results is null");
		}
		else if(results.size() != 1)
		{
			LOGGER.trace("results count is " + results.size());
		}
		// Zero matches, null and more than one match all give the same 404. For example, two
		// results throw even though a credential exists.
		if( results == null || results.size() != 1)
		{
			LOGGER.trace("creating 404 response");
			throw new CredentialObjectNotFound();
		}
		JsonObject credential = (JsonObject) results.get(0);
		
		cleanupBridgeObject(credential);
		LOGGER.trace("credential is: " + credential);
		return credential;
	}
}
