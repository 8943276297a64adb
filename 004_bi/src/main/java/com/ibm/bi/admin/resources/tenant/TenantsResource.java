/*
 * Serves the tenant REST endpoints: reading, creating, updating and deleting tenants, ending their
 * sessions, choosing session read and write tenants, and maintaining each tenant's profile
 * settings role and preference template. Handlers decode the incoming ID, pair the HTTP verb with
 * an endpoint template, and hand the work to shared helpers that build CM search paths and call
 * either the inherited cm client or the trusted tenant-operations client. Tenant paths rest on a
 * static cached store ID of /directory/tenants, fetched lazily and refetched when a query's
 * cacheValidator shows it is stale. Creating a tenant adds it first, then optionally creates team
 * and namespace root folders with policies read from configuration, deleting the tenant again if a
 * folder step fails. Some helpers replace the cm field with the trusted client, and later calls on
 * the same instance then use that client.
 */
package com.ibm.bi.admin.resources.tenant;

import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.resources.Responder;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.admin.resources.account.UserProfileSettings;
import com.ibm.bi.admin.resources.shared.utils.PolicyConverter;
import com.ibm.bi.admin.resources.shared.utils.UserPreferences;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.rs.IAdminFilter;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.ibm.bi.soap.services.SoapException;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tenants REST API for Admin Service
 */
@Path("/tenants")
@Api(value = "Tenants", description = "Tenant APIs")
public class TenantsResource extends BaseResource {
    private static final Logger LOG = LoggerFactory.getLogger(TenantsResource.class);

    private static final String TENANT_ID = "tenantID";
    private static final String DEFAULT_NAME = "defaultName";
    /**
     * Attribute form used inside CM path predicates; for example, equalsTo(TENANT_ID_PROP, "t1")
     * filters children on the tenantID attribute.
     */
    private static final String TENANT_ID_PROP = "@tenantID";
    private static final String TENANT_MEMBERS = "tenantMembers";
    private static final String TYPE_TENANT = "tenant";
    /**
     * Parent search path for new tenants, and the object whose id is looked up and cached as the
     * tenants store ID.
     */
    private static final String DIRECTORY_TENANTS = "/directory/tenants";
    private static final String USER_PROFILE_SETTINGS = "userProfileSettings";
    private static final String OBJECTS = "objects";
    private static final String SEARCH_PATH = "searchPath";
    private static final String POLICIES = "policies";
    private static final String CONFIGURATION = "/configuration";
    /**
     * Configuration keys are appended as they are; for example, Admin.tenantedTeamFolderPolicies
     * gives /bi/v1/configuration/keys?keys=Admin.tenantedTeamFolderPolicies, and the value is then
     * read from the response under that same key.
     */
    private static final String CONFIG_BASE_URL = "/bi/v1/configuration/keys?keys=";
    protected static final String CONFIG_TENANTED_NAMESPACE_FOLDER_POLICIES = "Admin.tenantedNamespaceFolderPolicies";
    protected static final String CONFIG_TENANTED_TEAM_FOLDER_POLICIES = "Admin.tenantedTeamFolderPolicies";

    /**
     * Cached store ID of /directory/tenants, shared by every instance and request of this class.
     * Null means the next buildTenantPath must query CM for it. Because the field is volatile, a
     * value set by one request thread is visible to other threads.
     */
    private static volatile String tenantsPathStoreID = null;
    /**
     * Endpoint templates are paired with an HTTP verb in EndpointProperty and passed to every CM
     * call of a request. Several handlers share a template; for example, both DELETE handlers use
     * ENDPOINT_PATH_TENANTS_TENANTID.
     */
    private final String ENDPOINT_PATH_TENANTS = "/tenants";
    private final String ENDPOINT_PATH_TENANTS_TENANTID = "/tenants/{tenantID}";
    private final String ENDPOINT_PATH_TENANTS_TENANTID_PROFILE = "/tenants/{tenantID}/profile";
    private final String ENDPOINT_PATH_TENANTS_TENANTID_PREFERENCES = "/tenants/{tenantID}/preferences";
    private final String ENDPOINT_PATH_TENANTS_TENANTID_USER_PROFILE_SETTINGS =
        "/tenants/{tenantID}/user_profile_settings";

    private static final String TYPE = "type";

    private static final String FOLDER = "folder";
    private static final String NAMESPACE_FOLDER = "namespaceFolder";
    /**
     * Keys under which created folder IDs are stored in the tenant's user profile settings and
     * echoed in the POST response body.
     */
    private static final String NORBEVIA_NS_ROOT = "rootFolder_NorbeviaNamespace";
    private static final String TEAM_CONTENT_ROOT = "rootFolder_teamContent";

    private static final String CONTENT_SEARCHPATH = "/content";
    private static final String NORBEVIA_NS_SEARCHPATH = "CAMID(\":\")";

    /**
     * Root folder names are built as prefix + tenantID + suffix, so tenant "t1" gets "#t1 root".
     * Team and namespace folders both use this name, under different parents.
     */
    private static final String ROOT_FOLDER_PREFIX = "#";
    private static final String ROOT_FOLDER_SUFFIX = " root";

    /**
     * Constructor
     * 
     * @param servletRequest
     * @param jaxrsRequest
     * @throws Exception
     */
    public TenantsResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
        // Members used below, such as cm, saCam, queryParams, responder and biBus, are not
        // declared in this class and are inherited.
        super(servletRequest, jaxrsRequest);
    }

    /**
     * Default constructor
     */
    public TenantsResource() {
    }

    /**
     * Return the list of tenants and their properties OR the properties of a tenant selected with the
     * query parameter "tenantID".
     * 
     * By default, this method return defaultName, disabled, and tenantID properties of each tenant
     * 
     * @param tenantID
     *            [Optional] - a single tenant query returns information on that tenant otherwise
     *            the properties of ALL tenants are returned
     * @param fieldsForSwagger
     *            - Defined here to get it in the swagger doc
     * 
     * @return Response
     * 
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @IAdminFilter(tenantAdmin=true)
    @ApiOperation(value = "Get list of tenants or a specific tenant", notes = "Get list of tenants or a specific tenant")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 404, message = "Not found") })

    public Response getTenants(@ApiParam(value = "[Optional] Tenant ID of the tenant to get information for") @QueryParam(TENANT_ID) String tenantID,
    		@ApiParam(value = "Fields to return for each tenant", required = false, allowMultiple = true) @QueryParam("fields") String fieldsForSwagger) 
    		throws Exception {
        // The fields parameter is not read here; getTenantProperties reads it from queryParams. A
        // missing or empty tenantID lists all tenants, because buildTenantPath adds the tenantID
        // filter only for non-empty IDs.
        final EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_TENANTS);
        // Decoding turns percent escapes and '+' into characters; for example, "a%2Fb" becomes
        // "a/b" and "x+y" becomes "x y".
        tenantID = decodeString(tenantID);
        return getTenantProperties(tenantID, endPoint);
    }

    /**
     * Return properties of the tenant selected
     * 
     * By default, this method return defaultName, disabled, and tenantID properties of each tenant.
     * Returns all the tenants if no tenantID is specified DEPRECATED - USET '?tenants={tenantsID}'
     * 
     * @param tenantID
     *            - Tenant ID
     * @param fieldsForSwagger
     *            - Defined here to get it in the swagger doc
     * @return response
     * 
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{" + TENANT_ID + "}")
    @IAdminFilter
    @ApiOperation(value = "Get tenant properties - [DEPRECATED - USE '?tenants={tenantsID}]'", notes = "Get tenant properties")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 404, message = "Not found") })
    public Response getTenant(
            @ApiParam(value = "Tenant ID of the tenant to get information for") @PathParam(TENANT_ID) String tenantID,
            @ApiParam(value = "Fields to return for each tenant", required = false, allowMultiple = true) @QueryParam("fields") String fieldsForSwagger) 
            throws Exception {
        // Same flow as getTenants, but the ID comes from the path segment. JAX-RS delivers path
        // parameters already decoded, and decodeString then decodes the value once more.
        final EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_TENANTS_TENANTID);
        tenantID = decodeString(tenantID);
        return getTenantProperties(tenantID, endPoint);
    }

    /**
     * Create new tenants
     * 
     * @param tenantData
     *            - Parameters defining a tenant. Example: { "tenantMembers": ["1","2"],
     *            "defaultName": "test2", "tenantID": "tenant2" }
     * 
     *            The following properties are required for tenant creation:
     *            [tenantID,defaultName(or name)]
     * 
     * @return response
     * 
     *         The response for success:
     * 
     *         201 Success { "defaultName": "test", "tenantID": "tenant1", "type": "tenant" }
     * 
     * @throws Exception 
     *         
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @IAdminFilter(tenantAdmin=true)
    @ICapabilitiesFilter(capabilities = "canManageTenants")
    @ApiOperation(value = "Create tenants", notes = "When createTeamFolder or createNamespaceFolder options are specified this operation will "
                                                  + "apply policies defined by <b>Admin.tenantedTeamFolderPolicies</b> & <b>Admin.tenantedNamespaceFolderPolicies</b> configuration settings.\n\n"
                                                  + " Polciy format example:\n"
                                                  + "\t&nbsp;&nbsp;&nbsp;{\":Everyone\": \"rwxpt\", \":Readers\": \"rwxtP\"}\n"
                                                  + " Permissons are encoded as:\n &nbsp;&nbsp;&nbsp;r - read, w - write, x - execute, t - traverse, p - setPolicy\n"
                                                  + "\tlower case means access granted, capital case - denied.\n\n "
                                                  + "If policies are not defined, folders will be created with policies inherited from the parent.")
    @ApiResponses(value = { @ApiResponse(code = 201, message = "Success")
	})
    public Response addTenant(
			@ApiParam(value = "Create Team Folder") @QueryParam("createTeamFolder") Boolean createTeamFolder,
			@ApiParam(value = "Create Namespace Folder") @QueryParam("createNamespaceFolder") Boolean createNsFolder,
			@ApiParam(value = "Tenant definition") JsonObject tenantData)
			throws Exception {
        // Steps run in a fixed order: validate, add the tenant to CM, then create the optional
        // folders. After the add succeeds, each failure path below removes the tenant again
        // through cleanupTenant.
        final EndpointProperty endPoint = new EndpointProperty("POST", ENDPOINT_PATH_TENANTS);
        // Throws HttpException 400 before any CM call when tenantID is missing, or when both
        // defaultName and a non-empty name object are missing.
        verifyAddTenantData(tenantData);
       
        // Member IDs are rewritten into tenant search-path references, and type is set to tenant
        // on tenantData itself, so the 201 body later carries these changes.
        JsonArray items = prepareAddData(tenantData, endPoint);
        // Added under /directory/tenants with action "fail". This call sits outside the try block,
        // so an error here reaches the caller without any cleanup.
        getTrustedCMForTenantOperations().add(DIRECTORY_TENANTS, items, "fail", endPoint);
        // The ID is read back from the body and decoded before it is used to name folders and
        // build the Location header.
        String tenantID = tenantData.getString("tenantID");
        tenantID = decodeString(tenantID);
        // Tenant creation succeeded, added in CM. Create tenant folders.
        try {
			JsonArray policies = null;
			// Example: tenantID "t1" gives "#t1 root" for both folders.
			String defaultName= ROOT_FOLDER_PREFIX + tenantID + ROOT_FOLDER_SUFFIX;
			// A null Boolean means the option was absent and counts as false.
			if(createTeamFolder != null && createTeamFolder){
				// If the configuration lookup fails, getConfiguartionProperty returns null and
				// PolicyConverter.convert receives that null; when the result is null,
				// createTenantFolder sends no policies field.
				policies = getPoliciesFromConfiguration(CONFIG_TENANTED_TEAM_FOLDER_POLICIES);
				String folderID = createTenantFolder(tenantID, CONTENT_SEARCHPATH,
						defaultName, FOLDER, policies, endPoint);
				// An empty ID means the add returned no id and threw nothing. This case answers
				// 400 with the folder-creation message after removing the tenant.
				if (StringUtils.isNotEmpty(folderID)) {
					JsonObject namespaceFolder = new JsonObject().set(
							TEAM_CONTENT_ROOT, folderID);
					// Stores the folder ID in the tenant role's settings, creating the role if it
					// is missing. The Response this call returns is not checked here.
					updateUPSettings(tenantID, namespaceFolder);
					// Echoes the folder ID in the 201 response body under the same key as in the
					// settings.
					tenantData.put(TEAM_CONTENT_ROOT, folderID);
				} else {
					// tenant folder wasn't created for reason other than errors - cleanup
					return cleanupTenant(tenantID, Response.Status.BAD_REQUEST, new Message(
							MessageKeys.TENANT_FOLDER_CREATION_ERROR, tenantID)
							.toString());
				}
			}
			// Runs after the team folder step. Both folders share defaultName and tenantID but
			// differ in parent path and type.
			if(createNsFolder != null && createNsFolder){
				policies = getPoliciesFromConfiguration(CONFIG_TENANTED_NAMESPACE_FOLDER_POLICIES);
				String folderID = createTenantFolder(tenantID,
						NORBEVIA_NS_SEARCHPATH, defaultName, NAMESPACE_FOLDER,
						policies, endPoint);
				if (StringUtils.isNotEmpty(folderID)) {
					JsonObject namespaceFolder = new JsonObject().set(
							NORBEVIA_NS_ROOT, folderID);
					updateUPSettings(tenantID, namespaceFolder);
					tenantData.put(NORBEVIA_NS_ROOT, folderID);
				} else {
					// tenant folder wasn't created for reason other than errors - cleanup
					return cleanupTenant(tenantID, Response.Status.BAD_REQUEST, new Message(
							MessageKeys.TENANT_FOLDER_CREATION_ERROR, tenantID)
							.toString());
				}
			}
		} catch (SoapException se) {
			// tenant creation succeeded, but folder creation failed. cleanup via delete tenant...
			cleanupTenant(tenantID, null, null);
			// The Response from the cleanup is discarded, and the SOAP error code decides the
			// status; for example, cmDuplicateName gives 409 and cmNoWrite gives 403.
			return handleKnownCMErrors(se, tenantID);
		} catch (Exception e) {
			// tenant creation succeeded, but folder creation failed. cleanup via delete tenant...
			return cleanupTenant(tenantID, Response.Status.INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
		}
        // Location points at the query-parameter read form; for example, /tenants?tenantID=t1 is
        // passed through getLocationPath.
        String location = getLocationPath("/tenants?tenantID=" + tenantID);
        return Response.status(Response.Status.CREATED).entity(tenantData).header("Location", location).build();
    }
    
    /**
     * Cleanup routine. 
     * Removes tenant from CM. Returns given response.
     * 
     * @param tenantID 
     *            tenant ID to cleanup
     * @param status 
     *            status to return upon completion, or null for an internal server error
     * @param entity 
     *            entity to return in responce or null to return empty responce. 
     *                       
     * @return Response
     */
    private <T> Response cleanupTenant(String tenantID, Response.Status status, T entity) throws Exception {
    	// Deletes through the public DELETE handler, so secure-gateway cleanup also runs. A null
    	// status maps to 500 and a null entity gives an empty body; the SoapException path passes
    	// both as null and ignores the result.
    	LOG.info("Cleaning up tenant {}", tenantID);
    	deleteTenantQueryParam(tenantID);
    	if(status != null)
    		return Response.status(status).entity(entity).build();
    	else
    		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(entity).build();
    }

    /**
     * Delete an existing tenant
     * 
     * @return response 204 for delete success
     * 
     * @param tenantID
     *            - Tenant id
     * @return response
     * 
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @IAdminFilter(tenantAdmin=true)
    @ICapabilitiesFilter(capabilities = "canManageTenants")
    @ApiOperation(value = "Delete tenant - use query param")
    @ApiResponses(value = { @ApiResponse(code = 204, message = "Success") })
    public Response deleteTenantQueryParam(
            @ApiParam(value = "Tenant ID of the tenant to be deleted") @QueryParam(TENANT_ID) String tenantID) throws Exception {
        // Gateway cleanup runs first and catches its own exceptions, so a failure there does not
        // stop the tenant deletion.
        final EndpointProperty endPoint = new EndpointProperty("DELETE", ENDPOINT_PATH_TENANTS_TENANTID);
        // Clean up any secure gateways for the tenant before deleting it
        cleanupSecureGatewaysForTenant(tenantID);
        List<String> tenantIDs = new ArrayList<String>();
        tenantID = decodeString(tenantID);
        tenantIDs.add(tenantID);
        // Deletes through the trusted tenant-operations CM using a one-element list, then answers
        // 204 with no body.
        getTrustedCMForTenantOperations().deleteTenants(tenantIDs, endPoint);
        return responder.noContent();
    }

    /**
     * Delete an existing tenant DEPRECATED - USE '?tenants={tenantsID}'
     * 
     * @return response 204 for delete success
     * 
     * @param tenantID
     *            Tenant id
     * @return response
     * 
     */
    @DELETE
    @Path("/{" + TENANT_ID + "}")
    @Produces(MediaType.APPLICATION_JSON)
    @IAdminFilter
    @ApiOperation(value = "Delete tenant - [DEPRECATED - USE '?tenant={tenantID}]'")
    @ApiResponses(value = { @ApiResponse(code = 204, message = "Success") })
    public Response deleteTenant(
            @ApiParam(value = "Tenant ID of the tenant to be deleted") @PathParam(TENANT_ID) String tenantID) throws Exception {
        // Same steps as deleteTenantQueryParam, with the ID taken from the path.
        final EndpointProperty endPoint = new EndpointProperty("DELETE", ENDPOINT_PATH_TENANTS_TENANTID);
        // Clean up any secure gateways for the tenant before deleting it
        cleanupSecureGatewaysForTenant(tenantID);
        List<String> tenantIDs = new ArrayList<String>();
        tenantID = decodeString(tenantID);
        tenantIDs.add(tenantID);
        getTrustedCMForTenantOperations().deleteTenants(tenantIDs, endPoint);
        return responder.noContent();
    }

    /**
     * Delete all sessions of a tenant
     * 
     * @return the number of sessions deleted
     * @param tenantID
     *            tenant id
     * @return response
     * 
     */
    @DELETE
    @Path("/sessions")
    @Produces(MediaType.APPLICATION_JSON)
    @IAdminFilter
    @ApiOperation(value = "Terminate all tenant sessions - use query param")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response deleteSessionsTenantQueryParam(
            @ApiParam(value = "Tenant ID of the tenant for which to treminate all sessions") @QueryParam(TENANT_ID) String tenantID) throws Exception {
    	tenantID = decodeString(tenantID);
        // saCam returns the number of terminated sessions; terminateSessionsResponse wraps it as
        // {"count": n} with status 200.
        Long terminatedSessions = saCam.terminateSessions(tenantID);
        return terminateSessionsResponse(terminatedSessions);
    }

    /**
     * Delete all sessions of a tenant
     * 
     * @return the number of sessions deleted
     * @param tenantID
     *            tenant id
     * @return response
     * 
     */
    @DELETE
    @Path("/{" + TENANT_ID + "}/sessions")
    @IAdminFilter
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Terminate all tenant sessions - [DEPRECATED - USE '?tenants={tenantsID}]'")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response deleteSessions(
            @ApiParam(value = "Tenant ID of the tenant for which to treminate all sessions") @PathParam(TENANT_ID) String tenantID) throws Exception {
        tenantID = decodeString(tenantID);
        // Path-parameter form of deleteSessionsTenantQueryParam with the same result shape.
        Long terminatedSessions = saCam.terminateSessions(tenantID);
        return terminateSessionsResponse(terminatedSessions);
    }

    /**
     * Update a tenant
     * 
     * @param tenantData
     *            - example: { "searchPath":"/directory/tenants", "defaultName":"tenant1",
     *            "tenantID":"1" }
     * 
     *            OR { "searchPath":"/directory/tenants", "defaultName":"tenant1",
     *            "tenantID":"1", "tenantMembers":[2,3...] }
     * 
     * @param tenantID
     *            - Tenant ID
     * 
     * @return response
     * 
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @IAdminFilter(tenantAdmin=true)
    @ICapabilitiesFilter(capabilities = "canManageTenants")
    @ApiOperation(value = "Update tenant - use query param")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response updateTenantQueryParam(
            @ApiParam(value = "Tenant ID of the tenant to be updated") @QueryParam(TENANT_ID) String tenantID,
            @ApiParam(value = "Tenant field and values to update") JsonObject tenantData) throws Exception {
        final EndpointProperty endPoint = new EndpointProperty("PUT", ENDPOINT_PATH_TENANTS_TENANTID);
        tenantID = decodeString(tenantID);
        // prepareUpdateData sets searchPath to the existing tenant, so CM updates that object. The
        // target comes from the URL tenantID, not from any tenantID in the body.
        final JsonArray anArray = prepareUpdateData(tenantID, tenantData, endPoint);

        // The update runs through the trusted tenant-operations CM, and responder turns CM's
        // result array into the HTTP response.
        final JsonArray result = getTrustedCMForTenantOperations().update(anArray, endPoint);
        return responder.cmUpdateResponse(result);
    }

    /**
     * Update a tenant DEPRECATED - USE '?tenants={tenantsID}'
     * 
     * @param tenantData
     *            - example: { "searchPath":"/directory/tenants", "defaultName":"tenant1",
     *            "tenantID":"1" }
     * 
     *            OR { "searchPath":"/directory/tenants", "defaultName":"tenant1",
     *            "tenantID":"1", "tenantMembers":[2,3...] }
     * 
     * @param tenantID
     *            - Tenant ID
     * 
     * @return response
     * 
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{" + TENANT_ID + "}")
    @IAdminFilter
    @ApiOperation(value = "Update tenant - [DEPRECATED - USE '?tenants={tenantsID}]'")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response updateTenant(
            @ApiParam(value = "Tenant ID of the tenant to be updated") @PathParam(TENANT_ID) String tenantID,
            @ApiParam(value = "Tenant field and values to update") JsonObject tenantData) throws Exception {
        final EndpointProperty endPoint = new EndpointProperty("PUT", ENDPOINT_PATH_TENANTS_TENANTID);
        tenantID = decodeString(tenantID);
        final JsonArray anArray = prepareUpdateData(tenantID, tenantData, endPoint);

        // This deprecated form sends the update through the cm field rather than the trusted
        // tenant-operations accessor.
        final JsonArray result = cm.update(anArray, endPoint);
        return responder.cmUpdateResponse(result);
    }

    /**
     * This API call is to select read tenant and write tenant for the session
     * 
     * @param writeTIDForSwagger
     *            Write tenant id
     * @param readTIDForSwagger
     *            Read tenant id
     * @return Response 204 - No content
     */
    @PUT
    @Path("/selectTenants")
    @IAdminFilter(tenantAdmin=true)
    @ApiOperation(value = "Update the write and read tenant for the sessions")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response selectTenants(
            @ApiParam("Write tenant ID") @QueryParam("writeTenantID") String writeTIDForSwagger,
            @ApiParam("Read tenant ID") @QueryParam("readTenantID") String readTIDForSwagger) throws Exception {
        // Values are read from queryParams, not from the annotated method parameters. Only the
        // read tenant ID is passed through decodeString before both values go to saCam.
        String writeTenantID = queryParams.getString("writeTenantID");
        String readTenantID = queryParams.getString("readTenantID");
        readTenantID = decodeString(readTenantID);
        saCam.selectTenants(writeTenantID, readTenantID);
        return responder.noContent();
    }

    /*
     * Get user profile settings of a tenant
     */
    @GET
    @Path("/user_profile_settings")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get user profile settings of a tenant")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 404, message = "tenantID not found") })

    public Response getUserProfileSettingsByQueryParam(
            @ApiParam(value = "a tenant id") @QueryParam(TENANT_ID) String tenantID,
            @ApiParam(value = "settings to return") @QueryParam("fields") String fieldsForSwagger)
            throws Exception {
        tenantID = decodeString(tenantID);
        // Shares getUserProfileSettings with the path form, including the fields filtering.
        return getUserProfileSettings(tenantID);
    }

    /**
     * Delete specificed user profile settings of a tenant
     */
    @DELETE
    @Path("/user_profile_settings")
    @Produces(MediaType.APPLICATION_JSON)
    @ICapabilitiesFilter(capabilities={"canUsePortalAdministrationTool","canUseAdministrationPortal"})
    @ApiOperation(value = "Delete user profile settings of a tenant")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Bad Request"),
            @ApiResponse(code = 403, message = "Forbidden"),
            @ApiResponse(code = 409, message = "Conflict"),
            @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Server internal error") })
    public Response deleteUserProfileSettingsByQueryParam(
            @ApiParam(value = "a tenant id", required = true) @QueryParam(TENANT_ID) String tenantID,
            @ApiParam(value = "settings to delete", required = true) @QueryParam("fields") String fieldsForSwagger) throws Exception {
        tenantID = decodeString(tenantID);
        return deleteUserProfileSettings(tenantID);
    }

    private Response deleteUserProfileSettings(String tenantID) {
        // The fields parameter may list several keys. When it is absent, the null result answers
        // 400 before any CM access.
        String[] keysToDelete = queryParams.getStringArray("fields");
        if (keysToDelete == null) {
            return buildFailedResponseMsg(Response.Status.BAD_REQUEST,
                    new Message(MessageKeys.MISSING_VALUE, "fields").toString());
        }

        JsonObject response;
        try {
            // Uses the PUT endpoint template because the removal ends in a CM update.
            EndpointProperty endPoint = new EndpointProperty("PUT", ENDPOINT_PATH_TENANTS_TENANTID_USER_PROFILE_SETTINGS);
            // Three separate cases give 404: no such tenant, no role object for the tenant, or a
            // role whose settings are missing or empty.
            if (!tenantExist(tenantID, endPoint)) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            JsonArray objects = getTenantUPS(tenantID, endPoint);
            if (objects.isEmpty()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Only the first returned role object is used.
            JsonObject tenantRole = objects.getObject(0);
            JsonObject settings = tenantRole.getObject(USER_PROFILE_SETTINGS);
            if (settings == null || settings.isEmpty()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // remove the requested keys and remember which ones were present
            JsonArray keysRemoved = new JsonArray();
            // Keys that are not present are ignored. For example, fields a,b against settings
            // {a,c} removes a, reports keysRemoved [a] and leaves {c}. A request naming only
            // absent keys still runs the update and returns an empty keysRemoved.
            for (String key : keysToDelete) {
                if (settings.containsKey(key)) {
                    settings.remove(key);
                    keysRemoved.add(key);
                }
            }
            response = new JsonObject();
            response.put("keysRemoved", keysRemoved);

            // The trimmed settings are written back onto the role, which still carries the
            // searchPath from its query, so the update targets that role.
            tenantRole.put(USER_PROFILE_SETTINGS, settings);
            JsonArray items = new JsonArray();
            items.add(tenantRole);
            cm.update(items, endPoint);
        } catch (SoapException se) {
            // CM SOAP errors are mapped by the one-argument handleKnownCMErrors. Any other failure
            // gives 500 with no body.
            LOG.error("SoapException while performing cm operation : ", se);
            return handleKnownCMErrors(se);
        } catch (Exception e) {
            LOG.error("deleteUserProfileSettings() - Unable to delete  user profile setting of the tenant exception: {}", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.status(Response.Status.OK).entity(response).build();
    }

    /**
     * @param tenantID
     *            tenant id
     * @return Response - 200 - success 404 - tenant not found
     */
    @GET
    @Path("/{" + TENANT_ID + "}/user_profile_settings")
    @Produces(MediaType.APPLICATION_JSON)
    @ICapabilitiesFilter(capabilities={"canUsePortalAdministrationTool","canUseAdministrationPortal"})
    @ApiOperation(value = "Get user profile settings of a tenant - [DEPRECATED - USE '?tenants={tenantsID}]'")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 404, message = "tenantID not found") })
    public Response getUserProfileSettings(
            @ApiParam(value = "a tenant id") @PathParam(TENANT_ID) String tenantID,
            @ApiParam(value = "settings to return") @QueryParam("fields") String fieldsForSwagger)
            throws Exception {
        tenantID = decodeString(tenantID);
        return getUserProfileSettings(tenantID);
    }

    private Response getUserProfileSettings(String tenantID) throws Exception {
        // An unknown tenant gives 404. A tenant with no role, or a role without settings, gives
        // 200 with {}.
        EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_TENANTS_TENANTID_USER_PROFILE_SETTINGS);
        if (!tenantExist(tenantID, endPoint)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // retrieve the profile settings of a tenant_role
        PathBuilder path = new PathBuilder(CONFIGURATION);
        // Selects role children of /configuration whose @tenantID matches; this is the same query
        // that getTenantUPS builds.
        path.children("role").equalsTo(TENANT_ID_PROP, tenantID);

        JsonObject queryResult = cm.query(path.toString(),
            new JsonArray(new Object[] { USER_PROFILE_SETTINGS, SEARCH_PATH }),
            null, false, endPoint);

        // no tenant role yet means empty settings
        JsonArray objects = queryResult.getArray(OBJECTS);
        JsonObject settings;
        if (!objects.isEmpty()) {
            settings = objects.getObject(0).getObject(USER_PROFILE_SETTINGS);
            if(settings == null) {
            	settings = new JsonObject();
            } else {
            	// When settings exist, the fields query parameter narrows them through
            	// filterProfileSettings.
            	settings = UserProfileSettings.filterProfileSettings(queryParams.getStringArray("fields"), settings);
            }
        } else {
            settings = new JsonObject();
        }
        Response.ResponseBuilder builder = Response.ok(settings);

        // add eTag
        String cacheValidator = queryResult.getString("cacheValidator");
        if (cacheValidator != null) {
            final EntityTag etag = new EntityTag(cacheValidator);
            builder.tag(etag);
        }
        builder.cacheControl(Responder.createCC());

        return biBus.getContext().saveState(builder).build();

    }

    /**
     * Retrieve the tenant user profile settings from CM
     * 
     * @param tenantID
     *            tenant id
     * @param endPoint
     *            endpoint for CM operations
     * @return tenant user profile settings
     * @throws Exception
     *             SOAPException returned from CM
     */
    private JsonArray getTenantUPS(String tenantID, EndpointProperty endPoint) throws Exception {
        // Returns the raw objects array, which is empty when the tenant has no role yet. Callers
        // use element 0.
        PathBuilder path = new PathBuilder(CONFIGURATION);
        path.children("role").equalsTo(TENANT_ID_PROP, tenantID);

        JsonObject queryResult = cm.query(path.toString(),
            new JsonArray(new Object[] { USER_PROFILE_SETTINGS, SEARCH_PATH }),
            null, false, endPoint);
        return queryResult.getArray(OBJECTS);
    }

    /**
     * Update user profile settings of a tenant
     */
    @PUT
    @Path("/user_profile_settings")
    @Consumes(MediaType.APPLICATION_JSON)
    @ICapabilitiesFilter(capabilities={"canUsePortalAdministrationTool","canUseAdministrationPortal"})
    @ApiOperation(value = "Update user profile settings of a tenant")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response updateUserProfileSettingsByQueryParam(
            @ApiParam(value = "a tenant id") @QueryParam(TENANT_ID) String tenantID,
            @ApiParam(value = "user profile settings") JsonObject data) throws Exception {
        // Delegates to updateUPSettings. That method answers 404 for an unknown tenant, 204 when
        // it creates the role, and the formatted CM update result otherwise.
        return updateUPSettings(tenantID, data);
    }

    /**
     * @param data
     *            all user profile settings of the tenant.
     * @param tenantID
     *            tenant id
     * @return Response - 200 - successful 404 - tenant not found
     * @throws SoapException
     */
    @PUT
    @Path("/{" + TENANT_ID + "}/user_profile_settings")
    @Consumes(MediaType.APPLICATION_JSON)
    @ICapabilitiesFilter(capabilities={"canUsePortalAdministrationTool","canUseAdministrationPortal"})
    @ApiOperation(value = "Update user profile settings of a tenant - [DEPRECATED - USE '?tenants={tenantsID}]'")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response updateUserProfileSettings(
            @ApiParam(value = "a tenant id") @PathParam(TENANT_ID) String tenantID,
            @ApiParam(value = "user profile settings") JsonObject data) throws Exception {
        return updateUPSettings(tenantID, data);
    }

    private Response updateUPSettings(String tenantID, JsonObject data) throws Exception {
        // The PUT template is also used when addTenant calls this method to record folder IDs.
        EndpointProperty endPoint = new EndpointProperty("PUT", ENDPOINT_PATH_TENANTS_TENANTID_USER_PROFILE_SETTINGS);
        if (!tenantExist(tenantID, endPoint)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        JsonArray objects = getTenantUPS(tenantID, endPoint);
        // A missing role is created rather than updated.
        if (objects.isEmpty()) {
            // there are no tenant profile, create a new role for the tenant
            JsonObject tenantRole = new JsonObject();
            tenantRole.put("type", "role");
            tenantRole.put(TENANT_ID, tenantID);
            tenantRole.put(DEFAULT_NAME, tenantID + " profile Settings");
            JsonObject settings = new JsonObject();
            // Merging into an empty object applies the same rules as for an existing role. When
            // the input merges to nothing, the stored settings are null rather than {}.
            UserProfileSettings.mergeSettings(settings, data);
            if (settings.isEmpty()) {
                tenantRole.put(USER_PROFILE_SETTINGS, null);
            } else {
                tenantRole.put(USER_PROFILE_SETTINGS, settings);
            }
            // basic policy for the new role
            JsonArray policies = new JsonArray();
            // The new role gets a single policy entry from createPolicy, using the rwp permission
            // string for the Everyone search path.
            policies.add(createPolicy("CAMID(\"::Everyone\")", "rwp"));
            tenantRole.put(POLICIES, policies);

            JsonArray items = new JsonArray();
            items.add(tenantRole);

            // The role is added under /configuration through the trusted CM with action "update",
            // and the method answers 204 instead of returning the CM result.
            getTrustedCM().add(CONFIGURATION, items, "update", endPoint);
            return responder.noContent();
        }
        // the tenant profile exists, set all user profile settings
        JsonObject tenantRole = objects.getObject(0);

        JsonObject settings = tenantRole.getObject(USER_PROFILE_SETTINGS);
        // A role with no settings gets an empty object attached, so the merge below has a target.
        if (settings == null) {
            settings = new JsonObject();
            tenantRole.put(USER_PROFILE_SETTINGS, settings);
        }

        // merge the new profile settings
        UserProfileSettings.mergeSettings(settings, data);
        // Settings that end up empty after the merge are stored as null rather than as an empty
        // object.
        if (settings.isEmpty()) {
            tenantRole.put(USER_PROFILE_SETTINGS, null);
        }
        JsonArray items = new JsonArray();
        items.add(tenantRole);
        // The existing role is updated through cm, and responder formats CM's result array.
        JsonArray updateResult = cm.update(items, endPoint);
        return responder.cmUpdateResponse(updateResult);
    }

    /**
     * Retrieve the user preference template for a specific tenant
     * 
     * @param tenantID
     *            Tenant id
     * @return Response
     * @throws Exception
     */
    @GET
    @Path("/{tenantID}/preferences")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get tenant account template - [DEPRECATED - USE '?tenants={tenantsID}]'", notes = "Get tenant account template")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response getUserPreferencesTemplate(
            @ApiParam(value = "Tenant ID of the tenant to get account template for") @PathParam(TENANT_ID) String tenantID) throws Exception {
        // Both preference read routes share getUPTemplate.
        return getUPTemplate(tenantID);
    }

    /**
     * Query-parameter form of getUserPreferencesTemplate. A missing tenantID reads the default
     * template directly, because getUserPrefTemplateFromCM maps null to the empty tenant ID.
     */
    @GET
    @Path("/preferences")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get tenant account template", notes = "Get tenant account template")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response getUserPreferencesTemplateByQueryParam(
            @ApiParam(value = "Tenant ID of the tenant to get account template for") @QueryParam(TENANT_ID) String tenantID) throws Exception {
        return getUPTemplate(tenantID);
    }

    private Response getUPTemplate(final String tenantID) throws Exception {
        // Lookup order: the tenant's own account template, then the default template with tenantID
        // '', then an empty object. As a result, this method always answers 200.
        final EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_TENANTS_TENANTID_PREFERENCES);
        JsonObject result = getUserPrefTemplateFromCM(tenantID, endPoint, false);
        if (result == null) {
            // fall back to the user preference template of the default tenant
			result = getUserPrefTemplateFromCM(null, endPoint, false);
            if (result == null) {
                result = new JsonObject();
            }
        }
        return biBus.getContext().saveState(Response.ok(result)).build();
    }

    /**
     * Update the user preferences template for a specific tenant
     * 
     * @param data
     * @param tenantID
     *            Tenant id
     * @return Response 204 - no content
     * @throws SoapException
     */
    @PUT
    @Path("/{tenantID}/preferences")
	@IAdminFilter
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update tenant account template - [DEPRECATED - USE '?tenants={tenantsID}]'")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response updateUserPreferencesTemplate(
            @ApiParam(value = "Tenant ID of the tenant to update account template") @PathParam(TENANT_ID) String tenantID,
            @ApiParam(value = "tenant account template") JsonObject data) throws Exception {
        return updateUPTemplate(tenantID, data, true);
    }

    /**
     * Query-parameter form. It needs tenant-admin access and canManageTenants, while the path form
     * is annotated only with IAdminFilter. Both pass isTrusted as true.
     */
    @PUT
    @Path("/preferences")
    @IAdminFilter(tenantAdmin=true)
    @ICapabilitiesFilter(capabilities = "canManageTenants")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update tenant account template")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response updateUserPreferencesTemplateByQueryParam(
            @ApiParam(value = "Tenant ID of the tenant to update account template") @QueryParam(TENANT_ID) String tenantID,
            @ApiParam(value = "tenant account template") JsonObject data) throws Exception {
        return updateUPTemplate(tenantID, data, true);
    }

    private Response updateUPTemplate(final String tenantID, JsonObject data, boolean isTrusted)
            throws Exception {
        final EndpointProperty endPoint = new EndpointProperty("PUT", ENDPOINT_PATH_TENANTS_TENANTID_PREFERENCES);
        // Reading with isTrusted set already swaps the cm field to the trusted accessor, and the
        // assignment below repeats that swap. Because cm is an instance field, later calls on this
        // resource object also use the trusted client.
        JsonObject result = getUserPrefTemplateFromCM(tenantID, endPoint, isTrusted);
        if(isTrusted)
        	cm = getTrustedCMForTenantOperations();
        // When the tenant has no template yet, the default account (tenantID '') is copied
        // recursively into /configuration as "User Profile - t1" for tenant t1, with
        // targetTenantID set and updateAction fail. This gives the update below an object to
        // target.
        if (result == null) {
            JsonObject options = new JsonObject().set("recursive", true).set("updateAction", "fail").set("targetTenantID", tenantID);
            cm.copyRename("/configuration/account[@tenantID='']", CONFIGURATION,
                    "User Profile - " + tenantID, options, endPoint);
        }
        // The update's searchPath selects the account whose @tenantID equals this ID, which is
        // either the copy just made or the existing template.
        cm.update(prepareAccountTemplateUpdateData(tenantID, data), endPoint);

        return biBus.getContext().saveState(Response.noContent()).build();
    }

    /**
     * Removes the tenant specific profile; account
     * 
     * @param tenantID
     *            the tenant for which the profile is to be deleted
     * @return Response 204 success
     */
    @DELETE
    @Path("/{tenantID}/profile")
	@IAdminFilter
    @ApiOperation(value = "Delete the profile of a tenant - [DEPRECATED - USE '?tenants={tenantsID}]'", notes = "Delete the profile of a tenant if it exists")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response deleteTenantProfile(
            @ApiParam(value = "a tenant's id", required = true) @PathParam(TENANT_ID) String tenantID)
            throws Exception {
        return delTenantProfile(tenantID);
    }

    /**
     * Removes the tenant specific profile; account
     * 
     * @param tenantID
     *            the tenant for which the profile is to be deleted
     * @return Response 204 success
     */
    @DELETE
    @Path("/profile")
	@IAdminFilter(tenantAdmin=true)
    @ICapabilitiesFilter(capabilities = "canManageTenants")
    @ApiOperation(value = "Delete the profile of a tenant", notes = "Delete the profile of a tenant if it exists")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
    public Response deleteTenantProfileByQueryParam(
            @ApiParam(value = "a tenant's id", required = true) @QueryParam(TENANT_ID) String tenantID)
            throws Exception {

        return delTenantProfile(tenantID);
    }

    private Response delTenantProfile(String tenantID) throws Exception {
        final EndpointProperty endPoint = new EndpointProperty("DELETE", ENDPOINT_PATH_TENANTS_TENANTID_PROFILE);

        // A null ID answers 400 with no body.
        if (tenantID != null) {
            // The existence check reads through the trusted CM. When no template is found, the
            // answer is 404 with {"error": localized message}.
            JsonObject result = getUserPrefTemplateFromCM(tenantID, endPoint, true);
            if (result == null) {
                JsonObject jsonError = prepareErrorMessage(MessageKeys.NO_PROFILE_FOUND);
                return biBus.getContext()
						.saveState(
								Response.status(Response.Status.NOT_FOUND)
										.entity(jsonError.toString())).build();
            }
            return deleteProfile(tenantID, endPoint);
        } else {
        	return biBus.getContext()
					.saveState(
							Response.status(Response.Status.BAD_REQUEST)).build();
        }
    }

    private Response deleteProfile(final String tenantID, final EndpointProperty endPoint) throws Exception {
        // A single search path: the tenant's account object, built the same way as for reads.
        final List<String> searchPaths = Arrays.asList(buildAccountPath(tenantID));

        // The delete runs through the trusted tenant-operations CM and answers 204.
        getTrustedCMForTenantOperations().delete(searchPaths, true, true, endPoint);
        return responder.noContent();
    }

    /**
     * Builds {"error": text} from the localized text of a parameterless message.
     */
    private JsonObject prepareErrorMessage(IMessageKey.Param0 messageKey) {
        Message errorMessage = new Message(messageKey);
        return getErrorInJSON(errorMessage);

    }

    private JsonObject getErrorInJSON(Message errorMessage) {
        final JsonObject jsonError = new JsonObject();
        jsonError.put("error", errorMessage.getLocalizedMessage());
        return jsonError;
    }

    @SuppressWarnings("unchecked")
    private JsonArray prepareAccountTemplateUpdateData(final String tenantID, JsonObject data)
            throws Exception {
        JsonArray items = new JsonArray();
        // UserPreferences converts the UI-shaped data into the CM shape. searchPath and type are
        // put afterwards, so they replace any same-named keys from the conversion.
        JsonObject jsonForCM = UserPreferences.toJsonforCM(data);
        jsonForCM.put(SEARCH_PATH, new PathBuilder().children("configuration").children("account")
                .equalsTo(TENANT_ID_PROP, tenantID).toString());
        jsonForCM.put(TYPE, "account");
        items.add(jsonForCM);
        return items;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private JsonObject getUserPrefTemplateFromCM(String tenantID, final EndpointProperty endPoint, boolean isTrusted) throws Exception {
        // A null tenantID maps to '', which buildAccountPath turns into the default account path
        // /configuration/account[@tenantID=''].
        final String tID = tenantID != null ? tenantID : "";
        // isTrusted replaces the cm field itself, not just the client used for this one query.
        if(isTrusted)
        	cm = getTrustedCMForTenantOperations();
        JsonObject userPrefQueryResult = cm.query(buildAccountPath(tID),
                UserPreferences.getUserPreferences(), null, false, endPoint);
        // Returns null for an empty query result or an empty objects array, and callers treat null
        // as no template. Only the first object is converted for the UI.
        if (userPrefQueryResult != null && !userPrefQueryResult.isEmpty()) {
            JsonArray userPrefArray = (JsonArray) userPrefQueryResult.get(OBJECTS);
            if (!userPrefArray.isEmpty()) {
                return UserPreferences.toJSONForUI((JsonObject) userPrefArray.get(0));
            }
        }
        return null;
    }

    private static String buildAccountPath(String tenantID) {
        // Null and empty both give the default path. Any other ID goes through PathBuilder; for
        // example, t1 filters the account children of configuration on @tenantID t1.
        if (tenantID == null || tenantID.isEmpty()) {
            return CONFIGURATION + "/account[@" + TENANT_ID + "='']";
        }
        return new PathBuilder().children("configuration").children("account")
                .equalsTo(TENANT_ID_PROP, tenantID).toString();
    }

    private static void verifyAddTenantData(JsonObject tenantData) {
        // For example, a body without tenantID fails here with 400 and a missing-field message
        // naming tenantID.
        if (tenantData.getString(TENANT_ID) == null) {
			throw new HttpException(400, new Message(MessageKeys.MISSING_FIELD, TENANT_ID));
        }
        String defaultName = tenantData.getString(DEFAULT_NAME);

        if (defaultName == null) {
            JsonObject names = tenantData.getObject("name");
            // A name object with at least one value can replace defaultName. For example,
            // {"name":{"en":"X"}} passes, while {"name":{}} fails with 400 naming defaultName.
            if (names == null || names.values().isEmpty()) {
				throw new HttpException(400, new Message(MessageKeys.MISSING_FIELD, DEFAULT_NAME));
            }
        }
    }

    private Response getTenantProperties(String tenantID, EndpointProperty endPoint)
            throws Exception {
        String path = buildTenantPath(tenantID, endPoint);

        // When the fields parameter is absent, the default fields are defaultName, tenantID and
        // disabled.
        FieldsQueryParam fields = queryParams.getFields(DEFAULT_NAME + "," + TENANT_ID + ",disabled", false);
        // Expands the tenantMembers field into member references when it is requested.
        addTenantMembersProps(fields);

        JsonObject result = queryCmTenants(tenantID, path, fields, endPoint);
        // Passes whether a tenant ID was supplied. An empty string counts as supplied, yet it
        // still queries all tenants.
        return responder.cmQueryResponse(result, tenantID != null);
    }

    /**
     * Queries CM for tenants info. If the CM query returns no usable cacheValidator
     * (missing, GONE or NOT_SUPPORTED), the cached store ID of /directory/tenants is
     * refreshed and the query is retried.
     * 
     * @param tenantID 
     *            tenant ID to query. optional, pass null to get all tenants
     * @param path 
     *            CM path to query
     * @param fields 
     *            CM query fields
     * @return CM query result
     */
    private JsonObject queryCmTenants(String tenantID, String path, FieldsQueryParam fields, EndpointProperty endPoint) throws Exception {
    	// The first attempt uses a path built from the cached store ID.
    	JsonObject result = cm.query(path, fields, false, true, endPoint);
    	// When the validator is missing, GONE or NOT_SUPPORTED, the cache is cleared and the path
    	// rebuilt, which forces getTenantsPathStoreID to look the ID up again. The retry's result
    	// is returned as it is, without a second check.
    	if (shouldRefreshTenantsStoreID(result)) {
    		setTenantStoreID(null);
            result = cm.query(buildTenantPath(tenantID, endPoint), fields, false, true, endPoint);
        }
		return result;
	}
	
    /**
     * Public so that other code can reset the cache. Passing null makes the next path build query
     * CM again.
     */
    public static void setTenantStoreID(String sotreID) {
    	tenantsPathStoreID = sotreID;
	}

	private static boolean shouldRefreshTenantsStoreID(JsonObject cmResponse) {
    	// For example, a validator "abc" keeps the first result, while null, "GONE" or
    	// "NOT_SUPPORTED" triggers the refresh and retry.
    	String cacheValidator = cmResponse.getString("cacheValidator");
		return cacheValidator == null || 
				"GONE".equals(cacheValidator) || 
				"NOT_SUPPORTED".equals(cacheValidator);
	}

	private static void addTenantMembersProps(FieldsQueryParam fields) {
        // Applies only when tenantMembers is among the requested fields; each member is then
        // returned as a reference carrying its defaultName and tenantID.
        if (fields.hasProperty(TENANT_MEMBERS)) {
            JsonArray propValues = new JsonArray();
            propValues.add(DEFAULT_NAME);
            propValues.add(TENANT_ID);
            fields.addRefProp(TENANT_MEMBERS, propValues);
        }
    }

	private String getTenantsPathStoreID(EndpointProperty endPoint) throws Exception{
		// Lazy lookup: queries /directory/tenants for its id and caches it. Concurrent first calls
		// may each query CM, and the last write wins.
		if(tenantsPathStoreID == null){
			JsonObject result = cm.query(DIRECTORY_TENANTS, new JsonArray(new Object[] { "id" }), null, false, endPoint);
			JsonArray objects = result.getArray("objects");
			// Takes the id of the first returned object as the store ID.
			JsonObject object = (JsonObject)objects.get(0);
			setTenantStoreID((String)object.get("id"));
			LOG.debug("Refreshed store ID of " + DIRECTORY_TENANTS + " from CM. Store ID: " + tenantsPathStoreID);
		}
		else{
			LOG.debug("Reusing " + DIRECTORY_TENANTS + " store ID: " + tenantsPathStoreID);
		}
		
		return tenantsPathStoreID;
	}
	
    private String buildTenantPath(String tenantID, EndpointProperty endPoint) throws Exception {
        // The path addresses the children of the store object found by ID. For tenant t1 a
        // @tenantID='t1' filter is added, while null or '' returns all children.
        PathBuilder pathBuilder = 
        		new PathBuilder().id(getTenantsPathStoreID(endPoint)).children(null);
        if (tenantID != null && !tenantID.isEmpty()) {
			pathBuilder.equalsTo(TENANT_ID_PROP, tenantID);
        }
        return pathBuilder.toString();
    }

    private static Response terminateSessionsResponse(Long terminstedSessions) {
        // Answers 200 with the count under the key "count".
        JsonObject result = new JsonObject();
        result.put("count", terminstedSessions);
        return Response.ok(result).build();
    }

    private JsonArray prepareUpdateData(final String tenantID, JsonObject tenantData, EndpointProperty endPoint)
            throws Exception {
        // Member IDs are converted first. Then searchPath is set to the existing tenant's path, so
        // CM treats the item as an update of that object.
        prepareTenantMembersProperty(tenantData, endPoint);
        String path = buildTenantPath(tenantID, endPoint);
        tenantData.put(SEARCH_PATH, path);
        return createTenantData(tenantData);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private JsonArray prepareAddData(JsonObject tenantData, EndpointProperty endPoint) throws Exception {
        // Add data carries no searchPath, because addTenant passes the parent path
        // /directory/tenants to CM's add instead.
        prepareTenantMembersProperty(tenantData, endPoint);
        return createTenantData(tenantData);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void prepareTenantMembersProperty(JsonObject tenantData, EndpointProperty endPoint) throws Exception {
        // Members arrive as tenant ID strings, and each one becomes {type: tenant, searchPath:
        // path of that tenant}; for example, ["1","2"] becomes two such references. When the
        // member list is absent, the body is left unchanged.
        JsonArray tenantMembersProp = (JsonArray) tenantData.get(TENANT_MEMBERS);
        if (tenantMembersProp != null) {
            JsonArray tenantMembers = new JsonArray();
            for (Object memberTenantID : tenantMembersProp) {
                String memberPath = buildTenantPath((String) memberTenantID, endPoint);

                JsonObject tenantInfo = new JsonObject();
                tenantInfo.put(TYPE, TYPE_TENANT);
                tenantInfo.put(SEARCH_PATH, memberPath);
                tenantMembers.add(tenantInfo);
            }
            tenantData.put(TENANT_MEMBERS, tenantMembers);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static JsonArray createTenantData(JsonObject tenantData) {
        // Changes the caller's object by setting type to tenant, then returns an array whose only
        // item is that object.
        tenantData.put(TYPE, TYPE_TENANT);

        JsonArray anArray = new JsonArray();
        anArray.add(tenantData);
        return anArray;
    }
    
    protected boolean tenantExist(String tenantID, EndpointProperty endPoint) throws Exception {
        String path = buildTenantPath(tenantID, endPoint);
        // Only the id field is requested; any match means the tenant exists.
        JsonObject queryResult = cm.query(path, new JsonArray(new Object[] { "id" }), null, false, endPoint);
        JsonArray objects = queryResult.getArray(OBJECTS);
        return !objects.isEmpty();
    }
    
    protected String createTenantFolder(String tenantID, String searchPath, String defaultName, String type, JsonArray policies, EndpointProperty endPoint) throws SoapException {
    	JsonObject folder = new JsonObject();
        // The folder is tagged with the tenant ID, and its type (folder or namespaceFolder)
        // decides what CM creates.
        folder.put(DEFAULT_NAME, defaultName);
        folder.put("type", type);
        folder.put(TENANT_ID, tenantID);
        // When policies is null, the field is omitted from the folder.
        if(policies != null){
        	folder.put(POLICIES, policies);
        }

        JsonArray items = new JsonArray();
        items.add(folder);
        JsonArray result = null;
        String folderId = "";
        try {
			// Added with action fail under the given parent path. The id of the first returned
			// object is the folder ID.
			result = getTrustedCMForTenantOperations().add(searchPath, items, "fail", endPoint);
			JsonObject object = result.getObject(0);
			folderId = object.getString("id");
			return folderId;
        }
		catch (SoapException se) {
			LOG.error("SoapException while creating tenant folder: ", se);
			throw se;
		}
		catch (Exception e) {
			LOG.error("Error creating tenant folder for {}", tenantID, e);
			throw new AdminException(MessageKeys.TENANT_FOLDER_CREATION_ERROR, tenantID, e);			
		}
    }
    
    /**
     * Create a rest client 
     */
    RESTClient getRestClient() {
        // The client is built from the current servlet request.
        return RESTClientFactory.getInstance().getClient(httpServletRequest);
    }

	private String decodeString(String str) throws Exception {
		// Null and empty input are returned unchanged. URLDecoder throws IllegalArgumentException
		// on a malformed escape such as "%zz".
		if (str != null && !str.isEmpty())
		{
			return URLDecoder.decode(str, StandardCharsets.UTF_8.name());
		}
		else
		{
			return str;
		}
	}
	
	protected void cleanupSecureGatewaysForTenant(String tenantID) {
		LOG.info("cleanupSecureGatewaysForTenant(tenantID={}) is called. ", tenantID);
		// A null or empty ID returns without making any call.
		if( StringUtils.isEmpty(tenantID)) {
			LOG.error ("cleanupSecureGatewaysForTenant() - tenantID is empty, just return.");
			return;
		}
		
		// The ID is appended to the query string as it was given.
		String sgadminPath = "/bi/v1/securegateways/admin?tenantID=" + tenantID;
		
		// try-with-resources closes the client. The returned status is only logged, and exceptions
		// from the call are caught and logged, so they do not reach the delete handlers.
		try (RESTClient client = getRestClient()){
			// the client is created from the current request
			int status = client.deleteResource(sgadminPath, MediaType.APPLICATION_JSON);
			LOG.error("cleanupSecureGatewaysForTenant() - tenantID={}, sgadminpath={}, returned with status code {}",
					tenantID, sgadminPath, status);
		}
		catch (Exception e) {
			LOG.error ("cleanupSecureGatewaysForTenant() - tenantID={}, sgadminpath={}, returned with exception {}", tenantID, sgadminPath, e);
		}
	}
	
	Response handleKnownCMErrors(SoapException se, String tenantID) {

		Response response = null;
		// Each mapped message starts with the folder-creation error text for the tenant, followed
		// by the SOAP message.
		final String errorMessage = new Message(MessageKeys.TENANT_FOLDER_CREATION_ERROR, tenantID).toString();
		final String errorcode = se.getErrorCode();
		if (errorcode != null) {
			// Mapping: caf gives 403 or 500, cmNoWrite gives 403, cmDuplicateName gives 409, and
			// any other code gives 500 with no body.
			switch (errorcode) {
				case "caf":
					String message = se.getMessage();
					// A caf error becomes 403 only when its message contains CM-REQ-4127;
					// otherwise it becomes 500 with no body.
					if (message.contains("CM-REQ-4127")) {
						response = buildFailedResponseMsg(Response.Status.FORBIDDEN, errorMessage + se.getMessage());
					} else {
						response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
					}
					break;
				case "cmNoWrite":
					response = buildFailedResponseMsg(Response.Status.FORBIDDEN, errorMessage + se.getMessage());
					break;
				case "cmDuplicateName":
					response = buildFailedResponseMsg(Response.Status.CONFLICT, errorMessage + se.getMessage());
				 	break;
				default:
					response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
					break;
			}
		}

		return response;
	}
	
	private JsonArray getPoliciesFromConfiguration(String key){
		// Converts the configured policy string into the policy array sent with a new folder.
		return PolicyConverter.convert(getConfiguartionProperty(key));
	}

	protected String getConfiguartionProperty(String key) {
		// Uses the client from getCARESTClient, closed by try-with-resources. Returns the value
		// stored under the key itself, or null when the response is null or any exception occurs.
		try (RESTClient client = getCARESTClient()) {
			final String configURL = CONFIG_BASE_URL + key;
			final JsonObject resp = client.getResourceAsJson(configURL, MediaType.APPLICATION_JSON);
			if (resp != null) {
				LOG.debug("getConfiguartionProperty() - retrieved {}: {}", key, resp);
				return resp.getString(key);
			}
		} catch (Exception e) {
			LOG.error("getConfiguartionProperty() - error retrieving {} from configuration: {}", key, e);
		}
		return null;
	}
}
