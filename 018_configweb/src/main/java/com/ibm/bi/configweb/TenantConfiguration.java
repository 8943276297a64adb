/*
 * Serves REST endpoints that store, read and delete per-tenant configuration under the scope
 * "tenants/<url-encoded id>". Each operation has a query-parameter form and a path-parameter form,
 * and both feed one private handler. When authentication is enabled, writes and deletes first
 * require a system-administrator identity, then make the store call inside a RequestContext opened
 * with the caller's user name. Reads go through the inherited precondition check and a subject
 * check, and only some scopes need the administrator check.
 */
package com.ibm.bi.configweb;

import com.ibm.bi.config.ConfigConstants;
import com.ibm.bi.config.IConfiguration;
import com.ibm.bi.config.RequestContext;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("")
@Api(value = "TenantConfiguration", description = "Tenant Configuration APIs")
public class TenantConfiguration extends BaseConfigResource {

	private static final Logger LOG = LoggerFactory.getLogger(TenantConfiguration.class);
	/**
	 * Used both as the URL segment and as the first part of every scope string passed to the
	 * configuration store, so changing it moves both.
	 */
	private static final String TENANTS = "tenants";
	
	/**
	 * Injected per request by JAX-RS; the handlers read the caller's identity and user name from
	 * it.
	 */
	@Context
	private HttpServletRequest servletRequest;
	
	/* Zero-argument constructor */
	public TenantConfiguration() {
	}
	
	/**
	 * Hands both objects to the base class; configInst, configAuth, aclDefInst and authEnabled
	 * used below are inherited from it.
	 */
	public TenantConfiguration(IConfiguration configuration, ConfigAuthentication authentication) {
		super(configuration, authentication);
	}
	
	/**
	 * End point for updating tenants configuration (using query parameters)
	 * 
	 * @param tenantid specific tenant to update
	 * @param objectIn the Json object to update.
	 * @return a response object
	 */
	@PUT
	@Path("/" + TENANTS)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "PUT", value = "putTenantsWithParms", response = Response.class,
	notes = "Add tenant info. For \"subject\" query parameter, only \"notification\" is supported as of current implementation.")
	public Response putTenantsWithParms(@QueryParam("tenantID") String tenantid, @QueryParam("subject") String subject,
										@ApiParam(value = "JSON", required = true) JsonObject objectIn) {
		LOG.debug("PUT tenants for /" + TENANTS + "?tenantid={}&subject={}, reply with {}", tenantid, subject);
		return updateTenantsResource(tenantid, subject, objectIn);
	}
	
	/**
	 * Shared body of both PUT endpoints. The administrator check runs first, giving 403 before the
	 * payload is read. The payload is flattened into key/value pairs before the subject is
	 * checked, so a payload that fails to harvest gives 400 even when the subject is unsupported.
	 * On success the request body is echoed back with 200.
	 */
	private Response updateTenantsResource(String tenantid, String subject, JsonObject objectIn){
		try {
			if (authEnabled && !configAuth.validateUserIdentityAsSysAdmin(servletRequest)) {
				return Response.status(Status.FORBIDDEN).build();
	        }

			// The context carries the caller's user name for the store call and is closed on every
			// exit from this block, including the 404 return.
			try (AutoCloseable ctxCloser = RequestContext.open(configAuth.getUserName(servletRequest))) {
				List<Entry<String, String>> pairOfTenantRows = new ArrayList<Entry<String, String>>();
				KeyUtils.harvestKeyValues(pairOfTenantRows, null, objectIn, aclDefInst);
				// Only subjects that ConfigConstants.isSupportedSubject accepts are stored; with
				// tenant "t1" the scope becomes "tenants/t1".
				if (ConfigConstants.isSupportedSubject(subject)) {
					// set tenantID
					configInst.putTenantInfo(TENANTS + "/" + HttpUtils.urlEncode(tenantid), pairOfTenantRows, subject);
				} else {
					LOG.error("put " + TENANTS + " with subject={}, is not supported by config service.", subject);
		        	return Response.status(Status.NOT_FOUND).build();		
				}
			}
		}
		catch (Exception e) {
			// Every exception, including failures of the authorization check or of the store, is
			// logged only at debug level and answered with 400.
			LOG.debug("exception handling putTenants", e);
			return Response.status(Status.BAD_REQUEST).build();
		}

		return Response.ok(objectIn).build();
	}
	
	@PUT
	@Path("/" + TENANTS + "/{tenantid}/{subject}" )
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response putTenants(@PathParam("tenantid") String tenantid, @PathParam("subject") String subject, JsonObject objectIn) {
		LOG.debug("PUT tenants for /" + TENANTS + "/{}/{}, reply with {}", tenantid, subject);
		return updateTenantsResource(tenantid, subject, objectIn);
	}
	
	/**
	 * End point for retriving configurations (using query parameters) for /tenants 
	 * 
	 * @param tenantid specific tenant to retrieve
	 * @param subject subject to retrieve
	 */
	@GET
	@Path("/" + TENANTS)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET", value = "getTenants", response = Response.class,
	notes = "GET tenant info by providing tenantID and subject (notification) in query parameters.")
	public Response getTenants(@QueryParam("tenantID") String tenantid, @QueryParam("subject") String subject) throws IOException {		
		LOG.debug("processing get of /" + TENANTS + "? tenantid={}, subject={}",  tenantid, subject);

		return getTenantsResource(tenantid, subject);
	}
	
	/**
	 * Shared body of both GET endpoints. A non-null Response from the inherited precondition check
	 * is returned as is. An unsupported subject gives 404 with a message. Any exception, including
	 * the permission failure thrown by getTenantResourcesAsJSON, gives 500 with the exception text
	 * in the message.
	 */
	private Response getTenantsResource(String tenantid, String subject) {		
		Response response = checkPreconditions();
		if (response != null) {
			LOG.debug("GET preconditions met for tenantid={}&subject={}, reply with {}", new Object[]{tenantid, subject, response.getStatus()});
			return response; // precondition failure
		}

		try {
			if (ConfigConstants.isSupportedSubject(subject)) {
				// The id is encoded before the scope is built, giving the same scope form that the
				// PUT and DELETE handlers use.
				String tenantScope = getTenantsScope(HttpUtils.urlEncode(tenantid));	//tenants/$tenantID
				JsonObject tenantObject = getTenantResourcesAsJSON(tenantScope, subject);
				response = buildResponse(tenantObject);
			} else {
				LOG.error("GET " + TENANTS + " with subject={}, is not supported by config service.", subject);
				response = buildFailedResponseMsg(Status.NOT_FOUND, "GET " + TENANTS + " with subject=" + subject + " is not supported by config service.");			}
			
		} catch (Exception e) {
			
			LOG.error("exception handling getTenantResourcesAsJSON for tenantid={}&subject={}",tenantid, subject);
			LOG.error("exception:", e);
			response = buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, "Failed to GET tenantid=" + tenantid+ "&subject=" + subject + " - " + e.getMessage());
		}
		
		return response;
	}

	/**
	 * End point for retrieving tenants configuration (using path parameters) for /tenants/{tenantid}/{subject}
	 * 
	 * @param tenantid unique identifiers associated with a given tenant that's being worked on
	 * @param subject subject to retrieve
	 */	
	@GET
	@Path("/" + TENANTS + "/{tenantid}/{subject}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTenantsJson(@PathParam("tenantid") String tenantid, @PathParam("subject") String subject) throws IOException {
		LOG.debug("processing get of /" + TENANTS + "/{}/{}",  tenantid, subject);
		
		return getTenantsResource(tenantid, subject);
	}
	
	/**
	 * End point for deleting tenant configuration
	 * 
	 * @param tenantid unique identifiers associated with a given tenant that's being worked on
	 */	
	@DELETE
	@Path(TENANTS)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "DELETE", value = "deleteTenantWithParm", response = Response.class,
    notes = "delete a tenant configuration by input tenantID=?." )
	public Response deleteTenantWithParm(@QueryParam("tenantID") String tenantid)
			throws IOException {
		LOG.debug("Processing delete of /" + TENANTS + "? tenantid={}",  tenantid);

		return deleteTenantResource(tenantid);
	}
	
	/**
	 * Shared body of both DELETE endpoints. It returns 403 for a non-administrator when
	 * authentication is on, 204 after the store deletes the scope, and 404 for any exception,
	 * whatever its cause.
	 */
	private Response deleteTenantResource(String tenantid)
	{
		try {
			if (authEnabled && !configAuth.validateUserIdentityAsSysAdmin(servletRequest)) {
				return Response.status(Status.FORBIDDEN).build();
	        }
			
			try(AutoCloseable ctxCloser = RequestContext.open(configAuth.getUserName(servletRequest)))
			{
				configInst.deleteTenantResource(getTenantsScope(HttpUtils.urlEncode(tenantid)));
			}
			
			return Response.noContent().build();
		}
		catch (Exception e)
		{
			LOG.error("exception handling delete tenant for tenantid={}",tenantid);
			LOG.error("exception:", e);
			return Response.status(Status.NOT_FOUND).build();
		}
	}
	
	/**
	 * End point for deleting tenant configuration
	 * 
	 * @param tenantid unique identifiers associated with a given tenant that's being worked on
	 */	
	@DELETE
	@Path( TENANTS + "/{tenantid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteTenant(@PathParam("tenantid") String tenantid)
			throws IOException {
		LOG.debug("Processing delete of /" + TENANTS + "/{}",  tenantid);

		return deleteTenantResource(tenantid);
	}

	/**
	 * Build the configuration scope of a tenant.
	 * 
	 * @param tenantid tenant to be processed
	 * @return the tenant scope
	 */
	protected String getTenantsScope(String tenantid)
	{
		 // Expects an id that is already encoded. The PUT handler builds the same string inline,
		 // so overriding this method changes reads and deletes only.
		 return TENANTS + "/" + tenantid;	//tenants/$tenantID
	}

	/**
	 * A missing permission is thrown as an exception rather than returned as a status, so
	 * getTenantsResource reports it as 500. The check applies only when authentication is on and
	 * needCheckUserIdentify accepts the scope.
	 */
	private JsonObject getTenantResourcesAsJSON(String tenantScope, String subject) throws Exception
	{		
		if (authEnabled && needCheckUserIdentify(tenantScope)) {
			if (!configAuth.validateUserIdentityAsSysAdmin(servletRequest)) {	
				throw new Exception ("The user doesn't have permisson to get the data.");
	        }
		}
		
		JsonObject nodes = new JsonObject();
		
		// The store's entries are added to a fresh object, which is what buildResponse receives.
		nodes.putAll(configInst.getTenantResource(tenantScope, subject));
				
		return nodes;
	}
   }
