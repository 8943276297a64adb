/*
 * Exposes the admin REST API for roles, namespaces, printers, users, groups, folders, memberships,
 * content search, export and import specs, and backups. Most handlers follow one pattern. They
 * build an EndpointProperty that pairs an HTTP method name with a path constant, often build a
 * CMQueryOption from the request, and then return whatever Response an injected service produces.
 * The listing handlers default the parent id to the root CAMID when none is given, and hand the
 * request to the search service instead of the lister when a filter is present. The constructor
 * creates the LDAP-backed userService, which may stay null. Namespace move and copy call the
 * content manager directly through BiBus.
 */
package com.ibm.bi.admin.account.application;

import com.ibm.bi.admin.account.configuration.AccountConfig;
import com.ibm.bi.admin.account.ldap.LdapService;
import com.ibm.bi.admin.account.ldap.LdapServiceFactory;
import com.ibm.bi.admin.account.model.BulkMembershipResponse;
import com.ibm.bi.admin.account.model.CMAccount;
import com.ibm.bi.admin.account.model.CMAccountPreference;
import com.ibm.bi.admin.account.model.CMExport;
import com.ibm.bi.admin.account.model.CMFolder;
import com.ibm.bi.admin.account.model.CMGroup;
import com.ibm.bi.admin.account.model.CMImport;
import com.ibm.bi.admin.account.model.CMMember;
import com.ibm.bi.admin.account.model.CMNamespace;
import com.ibm.bi.admin.account.model.CMPrinter;
import com.ibm.bi.admin.account.model.CMRole;
import com.ibm.bi.admin.account.model.ResponseResult;
import com.ibm.bi.admin.account.persist.UserPersistence;
import com.ibm.bi.admin.account.service.AccountPreferenceService;
import com.ibm.bi.admin.account.service.AccountService;
import com.ibm.bi.admin.account.service.CMGroupWebService;
import com.ibm.bi.admin.account.service.CMSearchService;
import com.ibm.bi.admin.account.service.ExportService;
import com.ibm.bi.admin.account.service.FolderService;
import com.ibm.bi.admin.account.service.ImportService;
import com.ibm.bi.admin.account.service.MembershipService;
import com.ibm.bi.admin.account.service.NamespaceWebService;
import com.ibm.bi.admin.account.service.PackageService;
import com.ibm.bi.admin.account.service.PrinterWebService;
import com.ibm.bi.admin.account.service.RoleService;
import com.ibm.bi.admin.account.service.UserService;
import com.ibm.bi.admin.commons.json.JsonEngineFactory;
import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.utilities.AdminLogger;
import com.ibm.bi.admin.commons.utilities.AdminLoggerFactory;
import com.ibm.bi.admin.commons.utilities.AdminUtil;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.restful.QueryParams;
import com.ibm.bi.soap.services.BiBus;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

@Path("/")
@Api(value = "/Accounts service", description = "Admin account service actions")
public class AccountAppService
{
	private static final String ENDPOINT_PATH_NAMESPACES = "/namespaces";

	private static final String ENDPOINT_PATH_NAMESPACES_ID = "/namespaces/{id}";

	private static final String ENDPOINT_PATH_NAMESPACES_NAMESPACE_ID_ITEMS = "/namespaces/{namespace_id}/items";

	private static final String ENDPOINT_PATH_ROLES = "/roles";

	private static final String ENDPOINT_PATH_ROLES_ID = "/roles/{id}";

	private static final String ENDPOINT_PATH_ROLES_ID_ITEMS = "/roles/{id}/items";

	/**
	 * Same route shape as ENDPOINT_PATH_ROLES_ID_MEMBERS but with the roleID template name.
	 * addMemberOfRole and deleteMemberOfRole use this one, and getAllMembersInRole uses the {id}
	 * form.
	 */
	private static final String ENDPOINT_PATH_ROLES_ROLE_ID_MEMBERS = "/roles/{roleID}/members";

	private static final String ENDPOINT_PATH_ROLES_ID_MEMBERS = "/roles/{id}/members";

	private static final String ENDPOINT_PATH_ROLES_ID_BULK_MEMBERSHIP = "/roles/{id}/bulk_membership";

	private static final String ENDPOINT_PATH_GROUPS_ID_BULK_MEMBERSHIP = "/groups/{id}/bulk_membership";

	private static final String ENDPOINT_PATH_ROLES_ID_MEMBEROF = "/roles/{id}/memberof";

	private static final String ENDPOINT_PATH_GROUPS = "/groups";

	private static final String ENDPOINT_PATH_GROUPS_ID = "/groups/{id}";

	private static final String ENDPOINT_PATH_GROUPS_ID_ITEMS = "/groups/{id}/items";

	private static final String ENDPOINT_PATH_GROUPS_ID_MEMBEROF = "/groups/{id}/memberof";

	private static final String ENDPOINT_PATH_GROUPS_ID_MEMBERS = "/groups/{id}/members";

	private static final String ENDPOINT_PATH_FOLDERS = "/folders";

	private static final String ENDPOINT_PATH_FOLDERS_ID = "/folders/{id}";

	private static final String ENDPOINT_PATH_FOLDERS_ID_ITEMS = "/folders/{id}/items";

	private static final String ENDPOINT_PATH_USERS = "/users/";

	private static final String ENDPOINT_PATH_USERS_ID_PREFERENCE = "/users/{id}/preference";

	/**
	 * PUT /users/profile could also match the /users/{id} template. Under JAX-RS matching rules
	 * the template with more literal characters wins, so updateOIDCUser receives it rather than
	 * udpateAccount.
	 */
	private static final String ENDPOINT_PATH_OIDC_USERS_PROFILE = "/users/profile";

	private static final String ENDPOINT_PATH_USERS_EX_ID = "/users_ex/{id}";

	private static final String ENDPOINT_PATH_USERS_ID = "/users/{id}";

	private static final String ENDPOINT_PATH_USERS_ID_MEMBEROF = "/users/{id}/memberof";

	// imports
	private static final String ENDPOINT_PATH_IMPORTS = "/imports";

	private static final String ENDPOINT_PATH_IMPORTS_ID = "/imports/{id}";

	private static final String ENDPOINT_PATH_IMPORTS_ID_RUN = "/imports/{id}/run";

	/**
	 * Used only by getImportStatus to label the import status route.
	 */
	private static final String ENDPONT_PATH_IMPORTS_ID_STATUS = "/imports/{id}/status";

	// exports
	private static final String ENDPOINT_PATH_EXPORTS = "/exports";

	private static final String ENDPOINT_PATH_EXPORTS_ID_RUN = "/exports/{id}/run";

	private static final String ENDPOINT_PATH_EXPORTS_ID_STATUS = "/exports/{id}/status";

	private static final String ENDPOINT_PATH_EXPORTS_ID = "/exports/{id}";

	private static final String ENDPOINT_PATH_SYSTEM_PRINTERS_PRINTER_ID = "/system/printers/{printer_id}";

	private static final String ENDPOINT_PATH_SYSTEM_PRINTERS = "/system/printers/";

	private static final String ENDPOINT_PATH_CMSEARCH = "/cmsearch";

	/**
	 * HTTP method names passed as the first argument of every EndpointProperty, next to the
	 * matching path constant.
	 */
	private static final String HTTP_METHOD_GET = "GET";

	private static final String HTTP_METHOD_PUT = "PUT";

	private static final String HTTP_METHOD_POST = "POST";

	private static final String HTTP_METHOD_DELETE = "DELETE";

	// swagger note fragments
	private static final String JSON_BEGIN_TAG = "{\n&nbsp;&nbsp;\"";

	/**
	 * Closes the JSON examples that start with JSON_BEGIN_TAG. Each note writes its key/value
	 * lines with non-breaking-space indents between the two tags.
	 */
	private static final String JSON_END_TAG = "}";

	/**
	 * Text for Swagger only. The page value itself is read by CMQueryOption.parseFrom from the
	 * request, not from the annotated parameter.
	 */
	private static final String PAGINATION_NOTE = "Pagination values. Should be like:startFrom|numbersOf";

	private static final String SORTING_NOTE = "Sorting type. Should be like: column|ascending/descending";

	private static final String PARENT_ID_NOTE = "id of the new parent";

	private static final String SOURCE_ID_NOTE = "id of the object to copy. Required for copy.";

	/**
	 * Shared by all instances. It records initServices failures and debug traces of some write and
	 * copy calls.
	 */
	private static final AdminLogger logger = AdminLoggerFactory.getLogger(AccountAppService.class);

	/**
	 * Injected per request by JAX-RS. Most handlers read query parameters, capabilities or the
	 * BiBus connection from it rather than from their annotated parameters.
	 */
	@Context
	protected HttpServletRequest request;

	/**
	 * These three stay null when the LDAP factory returns null or throws. updateAccountEx and
	 * createUsersInBatch check userService before using it.
	 */
	private LdapService ldapService = null;
	/**
	 * Built only when ldapService is non-null. In the shown code its only use is constructing
	 * userService.
	 */
	private UserPersistence userPersistence = null;
	/**
	 * Passed unchecked to accountPreferenceService.updateAccountPreferences, so that service can
	 * receive null here too.
	 */
	private UserService userService = null;

	public AccountAppService()
	{
		initServices();
	}

	/**
	 * Public, so it can be called again later to retry. Each call overwrites the three LDAP fields
	 * from a fresh factory lookup.
	 */
	public void initServices()
	{
		try
		{
			// May return null, in which case userPersistence and userService keep their current
			// values.
			ldapService = LdapServiceFactory.getLdapServiceInstance();
			// Order matters: userPersistence needs ldapService, and userService needs
			// userPersistence. If the UserPersistence constructor throws, ldapService is already
			// set while userService stays null.
			if (ldapService != null)
			{
				userPersistence = new UserPersistence(ldapService);
				userService = new UserService(userPersistence);
			}
		}
		catch (Exception e)
		{
			// The exception is swallowed so resource construction still succeeds. Endpoints that
			// need LDAP then fall back on their null checks.
			logger.error(e.getMessage(), e);
		}
	}

	/** ------------------ ACCOUNTS ------------------ */
	@Inject
	RoleService roleService;

	/**
	 * Container-injected services, set after construction and package-private. Handlers use some
	 * through the private getters below and others directly; both give the same object.
	 */
	@Inject
	NamespaceWebService namespaceService;

	@Inject
	PrinterWebService printerService;

	@Inject
	AccountService accountService;

	@Inject
	CMGroupWebService cmGroupWebService;

	@Inject
	FolderService folderService;

	@Inject
	AccountPreferenceService accountPreferenceService;

	@Inject
	MembershipService membershipService;

	@Inject
	CMSearchService searchService;

	@Inject
	ExportService exportService;

	@Inject
	ImportService importService;

	@Inject
	PackageService packageService;

	/**
	 * Plain accessors with no lazy creation. A null return means injection did not happen.
	 */
	private AccountService getAccountService()
	{
		return accountService;
	}

	private NamespaceWebService getNamespaceService()
	{
		return namespaceService;
	}

	private PrinterWebService getPrinterService()
	{
		return printerService;
	}

	private RoleService getRoleService()
	{
		return roleService;
	}

	@GET
	@Path("/roles")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get roles", notes = "Get all roles", response = CMRole.class, responseContainer = "list")
	public Response queryAllRoles()
	{
		// Query options such as paging, sorting, pid and filter are taken from the request. The
		// fields set afterwards override what the caller sent.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		// Forced to role whatever types parameter the request carried, so both the search and the
		// listing below see only roles.
		option.setType("role");
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_ROLES);
		// Default to the root node when no pid is given
		if (option.getPid() == null)
		{
			option.setPid("CAMID(\":\")");
		}
		// When the filter is set, the search service handles the request with the role type and
		// the pid chosen above, and the role listing is skipped.
		if (option.getFilter() != null)
		{
			return searchService.search(option, endpointProperties);
		}
		// Reached only without a filter. It lists the children of pid, which is the root unless
		// the caller gave one.
		return getRoleService().listAll(option, endpointProperties);
	}

	@POST
	@Path("/roles")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Create a role", notes = "Create a role, but this is NOT active for users.\nExample of payload:\n" + JSON_BEGIN_TAG
			+ "defaultName\":\"Role name\",\n" + "&nbsp;&nbsp;\"description\": \"Role discription\"\n" + JSON_END_TAG, response = CMRole.class)
	public Response creatRole(@ApiParam(value = "a role object", required = true) final InputStream body)
	{
		// Read straight from the servlet request, so it is null when no pid parameter is sent. The
		// role service receives that null as parentId.
		String parentId = request.getParameter("pid");
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_POST, ENDPOINT_PATH_ROLES);
		// FIXME add user capabilities
		return getRoleService().create(body, parentId, endpointProperties, null);
	}

	@GET
	@Path("/roles/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Query out a role", notes = "Get a role based on its storeId", response = CMRole.class)
	public Response getRoleByID(@ApiParam(value = "a role storeid", required = true) @PathParam("id") String roleID)
	{
		// The role store id from the path is passed unchanged. Lookup errors and not-found
		// handling come from RoleService.queryById.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_ROLES_ID);
		return getRoleService().queryById(roleID, endpointProperties);
	}

	@PUT
	@Path("/roles/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Modify a role", notes = "Modify a role properties\nExample of payload:\n" + JSON_BEGIN_TAG + "defaultName\":\"Role name\",\n"
			+ "&nbsp;&nbsp;\"disabled\":true,\n" + "&nbsp;&nbsp;\"hidden\":false\n" + JSON_END_TAG, response = CMRole.class)
	public Response updateRole(@ApiParam(value = "a role storeid", required = true) @PathParam("id") String id,
			@ApiParam(value = "a role to be updated", required = true) InputStream body)
	{
		// The body stream is handed over unread, and RoleService parses it. The capabilities
		// argument is null here, unlike the user endpoints, which build UserCapabilities.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_ROLES_ID);
		// FIXME add user capabilities
		return getRoleService().update(id, body, endpointProperties, null);
	}

	@DELETE
	@Path("/roles/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Delete a role", notes = "Delete a role based on its storeid")
	public Response removeRole(@ApiParam(value = "a role storeid", required = true) @PathParam("id") String roleID)
	{
		// Deletion is fully delegated. The id is not checked here first.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_DELETE, ENDPOINT_PATH_ROLES_ID);
		return getRoleService().delete(roleID, endpointProperties);
	}

	@GET
	@Path("/roles/{id}/items")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get child elements of a role", notes = "Get child elements of role based on its storeid", response = CMMember.class, responseContainer = "list")
	public Response getAllRoleItems(@ApiParam(value = "a role storeid", required = true) @PathParam("id") String id,
			@ApiParam(PAGINATION_NOTE) @QueryParam("page") String pagesForSwagger, @ApiParam(SORTING_NOTE) @QueryParam("sorting") String sortingForSwagger,
			@QueryParam("types") String typeForSwagger, @QueryParam("pid") String pidForSwagger, @QueryParam("search") String searchForSwagger,
			@QueryParam("searchFilter") String searchFilterForSwagger, @QueryParam("fields") String fieldsForSwagger)
	{
		// quick check role id
		getRoleService().queryById(id, null);

		// The options come from the request, but pid is then replaced by the path id, so the
		// listing is scoped to this role whatever pid the caller sent. The ...ForSwagger
		// parameters only document the query, and parseFrom reads the actual values.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		option.setPid(id);

		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_ROLES_ID_ITEMS);
		// A role's children are listed through folderService.listAll rather than RoleService.
		// There is no filter branch, so a filter stays inside the option and goes to the lister.
		return folderService.listAll(option, endpointProperties);
	}

	@GET
	@Path("/roles/{id}/members")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get members of a role", notes = "Get members of role based on its storeid", response = CMMember.class, responseContainer = "list")
	public Response getAllMembersInRole(@ApiParam(value = "a role storeid", required = true) @PathParam("id") String id)
	{
		// Returns the direct members that RoleService reports for the role id.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_ROLES_ID_MEMBERS);
		return getRoleService().getMembersInRole(id, endpointProperties);
	}

	@POST
	@Path("/roles/{roleID}/members")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Modify a role members", notes = "Add members to a role\nExample of payload:\n" + JSON_BEGIN_TAG + "id\":\"xOj__\",\n"
			+ "&nbsp;&nbsp;\"members\":[\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;\"groups\":\n" + "&nbsp;&nbsp;&nbsp;&nbsp;[\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xOjpBbGwcw__\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;},\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xOjpBbm9_\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;],\n" + "&nbsp;&nbsp;&nbsp;&nbsp;\"users\":\n" + "&nbsp;&nbsp;&nbsp;&nbsp;[\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xVudGljYXRlZCBVc2VycwxOjpBbGwgQXV0aG__\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;},\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xbm9ueW1vdXM_\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;],\n" + "&nbsp;&nbsp;&nbsp;&nbsp;\"roles\":\n" + "&nbsp;&nbsp;&nbsp;&nbsp;[\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xOjpBbGwgQXV0aG2Vycw__\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;},\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xdXM_\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}\n" + "&nbsp;&nbsp;&nbsp;&nbsp;]\n" + "}\n", response = CMMember.class)
	public Response addMemberOfRole(@ApiParam(value = "a role storeid", required = true) @PathParam("roleID") String roleID,
			@ApiParam(value = "role members", required = true) InputStream body)
	{
		// The body, shaped like the groups/users/roles example in the notes, is passed unread to
		// RoleService.addMemberOfRole.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_POST, ENDPOINT_PATH_ROLES_ROLE_ID_MEMBERS);
		return getRoleService().addMemberOfRole(roleID, body, endpointProperties);
	}

	@POST
	@Path("/roles/{id}/bulk_membership")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(response = BulkMembershipResponse.class, responseContainer = "list", value = "Add bulk members", notes = "Add bulk members \nExample of payload:\n{\n"
			+ "   &nbsp;&nbsp;\"objectPaths\": [\n"
			+ "   &nbsp;&nbsp;&nbsp;&nbsp;     \"norbevia/everyone\",\n"
			+ "   &nbsp;&nbsp;&nbsp;&nbsp;     \"IBM/User1\",\n"
			+ "   &nbsp;&nbsp;&nbsp;&nbsp;     \"OpenLdap/test user5\",\n"
			+ "   &nbsp;&nbsp;&nbsp;&nbsp;     \"norbevia/Consumers\"\n"
			+ "   &nbsp;&nbsp; ]\n"
			+ JSON_END_TAG)
	public Response addBulkMmebersToRole(@ApiParam(value = "a role storeid", required = true) @PathParam("id") String roleId,
			@ApiParam(value = "role members", required = true) InputStream body)
	{
		// The body carries objectPaths, which are namespace-relative paths rather than store ids.
		// RoleService resolves and adds them, and the documented response is a list of per-path
		// results.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_POST, ENDPOINT_PATH_ROLES_ID_BULK_MEMBERSHIP);
		return getRoleService().addBulkMembersToRole(roleId, body, endpointProperties);
	}

	@PUT
	@Path("/roles/{roleID}/members")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Modify a role members", notes = "Add members to a role\nExample of payload:\n" + JSON_BEGIN_TAG + "id\":\"xOj__\",\n"
			+ "&nbsp;&nbsp;\"members\":[\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;\"groups\":\n" + "&nbsp;&nbsp;&nbsp;&nbsp;[\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xOjpBbGwcw__\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;},\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xOjpBbm9_\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;],\n" + "&nbsp;&nbsp;&nbsp;&nbsp;\"users\":\n" + "&nbsp;&nbsp;&nbsp;&nbsp;[\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xVudGljYXRlZCBVc2VycwxOjpBbGwgQXV0aG__\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;},\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xbm9ueW1vdXM_\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;],\n" + "&nbsp;&nbsp;&nbsp;&nbsp;\"roles\":\n" + "&nbsp;&nbsp;&nbsp;&nbsp;[\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xOjpBbGwgQXV0aG2Vycw__\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;},\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xdXM_\"\n" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}\n" + "&nbsp;&nbsp;&nbsp;&nbsp;]\n" + "}\n", response = CMMember.class)
	public Response deleteMemberOfRole(@ApiParam(value = "a role storeid", required = true) @PathParam("roleID") String roleID,
			@ApiParam(value = "role members", required = true) InputStream body)
	{
		// PUT on the members route removes the listed members rather than replacing the
		// membership. The payload shape is the same as the POST that adds them.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_ROLES_ROLE_ID_MEMBERS);
		return getRoleService().removeMemberFromRole(roleID, body, endpointProperties);
	}

	@GET
	@Path("/namespaces")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all namespaces", notes = "Get all namespaces", response = CMNamespace.class, responseContainer = "list")
	public Response queryAllNamespaces()
	{
		// A fresh option is used instead of one parsed from the request, so paging, sorting and
		// filter parameters are ignored. The namespaces are listed under the /directory parent.
		CMQueryOption option = new CMQueryOption();
		option.setPid("/directory");
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_NAMESPACES);
		return getNamespaceService().listAll(option, endpointProperties);
	}

	@GET
	@Path("/namespaces/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get a namespace", notes = "Get a namespace based on its storeid", response = CMNamespace.class)
	public Response queryNamespaceById(@ApiParam(value = "a namespace storeid", required = true) @PathParam("id") String namespaceNameId)
	{
		// The namespace store id goes straight to NamespaceWebService.queryById.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_NAMESPACES_ID);
		return getNamespaceService().queryById(namespaceNameId, endpointProperties);
	}

	@PUT
	@Path("/namespaces/{id}")
	@ApiOperation(value = "Update a namespace object", response = CMNamespace.class)
	public Response updateNamespaceById(@ApiParam(value = "a namespace object id", required = true) @PathParam("id") String id,
			@ApiParam(PARENT_ID_NOTE) @QueryParam("parent") String parentId, @QueryParam("defaultName") String defaultNameForSwagger, InputStream body)
			throws Exception
	{
		// Only the id is logged, not the body or query parameters.
		logger.debug("PUT /namespaces/" + id);

		// A request without an entity may reach this point with a null stream. Null skips straight
		// to the move branch.
		if (body != null)
		{
			// Reading drains the request stream, so the bytes are decoded once as UTF-8 and then
			// re-encoded into a new ByteArrayInputStream for the service.
			String jsonInfo = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));

			// A non-empty body makes this a property update, and the parent query parameter is
			// ignored. For example, PUT /namespaces/A?parent=B with body {"defaultName":"x"} only
			// renames, while the same call with an empty body moves A under B.
			if (!jsonInfo.isEmpty())
			{
				EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_NAMESPACES_ID);
				// Capabilities are passed as null, in contrast to the namespace delete handler,
				// which builds them from the request.
				return getNamespaceService().update(id, new ByteArrayInputStream(jsonInfo.getBytes(StandardCharsets.UTF_8)), endpointProperties, null);
			}
		}
		// An empty or missing body falls back to a move driven by the parent and defaultName query
		// parameters.
		return moveNamespaceObject(id);
	}

	@DELETE
	@Path("/namespaces/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Delete a namespace by cm storeId", notes = "Delete a namespace based on its content store id")
	public Response removeNamespacebyStoreId(@ApiParam(value = "a namespace cm storeid", required = true) @PathParam("id") String id)
	{
		// Built from the current request and passed to the delete service along with the endpoint
		// label.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_DELETE, ENDPOINT_PATH_NAMESPACES_ID);
		UserCapabilities capabilities = new UserCapabilities(request);
		return getNamespaceService().delete(id, endpointProperties, capabilities);
	}

	@DELETE
	@Path("/namespaces")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Delete a namespace by namespace id ", notes = "Delete a namespace based on its namespace id")
	public Response removeNamespaceByNsId(@ApiParam("namespace id") @QueryParam("nsid") String id)
	{
		// The nsid is read again from the servlet request, so the annotated id parameter only
		// documents it. A missing nsid reaches deletebyNsId as null.
		UserCapabilities capabilities = new UserCapabilities(request);
		String nsId = request.getParameter("nsid");
		return getNamespaceService().deletebyNsId(nsId, capabilities);
	}

	/**
	 * Moves one namespace object under a new parent, renaming it when defaultName is given. It
	 * answers 200 after issuing the move and 204 when there is nothing to move.
	 */
	private Response moveNamespaceObject(String id) throws Exception
	{
		QueryParams queryParams = new QueryParams(request);
		String parentID = queryParams.getString("parent");
		List<String> items = new ArrayList<String>();

		// A null parent, or a parent equal to the object's own id, means no move: for PUT
		// /namespaces/A?parent=A nothing is sent and 204 comes back. The id comparison is exact
		// and case-sensitive.
		if (parentID != null && !parentID.equals(id))
		{
			// move /namespaces/{id}
			items.add(AdminUtil.getSearchPathFromId(id));

			// Obtained per request, so the content-manager call runs with the caller's connection.
			BiBus biBus = BiBusUtils.getBiBus(request);
			// The isMove flag set to true means the recursive option is never read, and only
			// updateAction can end up in the options.
			JSONObject options = generateCopyOptionsJson(queryParams, true);

			// A present but empty defaultName counts as absent, so the move keeps the current
			// name.
			String defaultName = queryParams.getString("defaultName");
			if (defaultName != null && !defaultName.isEmpty())
			{
				// update name at move, if present
				JsonArray newNameArray = new JsonArray();
				// The new-name array holds exactly one name, matching the single item in items.
				newNameArray.add(defaultName);
				// The source and target are converted from store ids to search paths before
				// moveRename is called.
				biBus.contentManager.moveRename(items, AdminUtil.getSearchPathFromId(parentID), newNameArray, options);

			}
			else
			{
				// only move (no new name).
				biBus.contentManager.move(items, AdminUtil.getSearchPathFromId(parentID), options);
			}
			// The result of the move call is not inspected, so success here means only that no
			// exception was thrown.
			return Response.ok().build();
		}
		// Returned for the no-op case decided above, without touching the content store.
		return Response.noContent().build();
	}

	@GET
	@Path("/namespaces/{namespace_id}/items")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all items of a namespace", notes = "Get all item of a namespace based on its storeid", responseContainer = "list")
	public Response queryItemsOfRootedNamespace(
			@ApiParam(value = "a valid namespace storeid", required = true) @PathParam("namespace_id") String namespaceNameId,
			@ApiParam(PAGINATION_NOTE) @QueryParam("page") String pagesForSwagger, @ApiParam(SORTING_NOTE) @QueryParam("sorting") String sortingForSwagger,
			@QueryParam("types") String typeForSwagger, @QueryParam("pid") String pidForSwagger, @QueryParam("search") String searchForSwagger,
			@QueryParam("searchFilter") String searchFilterForSwagger, @QueryParam("fields") String fieldsForSwagger)
	{
		// The path's namespace id replaces any pid the caller sent, so both the listing and the
		// search are scoped to that namespace.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		option.setPid(namespaceNameId);
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_NAMESPACES_NAMESPACE_ID_ITEMS);

		// Without a filter, the namespace's children are listed through folderService. With a
		// filter, the same option goes to the search service.
		if (option.getFilter() == null)
		{
			return folderService.listAll(option, endpointProperties);
		}

		return searchService.search(option, endpointProperties);

	}

	@POST
	@Path("/namespaces/{namespace_id}/items")
	@ApiOperation(value = "Create a copy of an existing Namespace object", response = CMNamespace.class)
	public Response copyNamespaceObject(@PathParam("namespace_id") String targetID,
			@ApiParam(SOURCE_ID_NOTE) @QueryParam("source") String sourceForSwagger, @QueryParam("recursive") Boolean recursiveForSwagger,
			@QueryParam("updateAction") String updateActionForSwagger, @QueryParam("defaultName") String defaultNameForSwagger)
			throws Exception
	{
		// The path id here is the copy target, and the source comes from the query string.
		logger.debug("POST /namespaces/" + targetID + "/items");

		// QueryParams wraps the request so the source, recursive, updateAction and defaultName
		// values are read from the query string.
		QueryParams queryParams = new QueryParams(request);
		String sourceID = queryParams.getString("source");
		// Holds the single source search path sent to the content manager.
		List<String> items = new ArrayList<String>();
		// POST /namespaces/<storeID>/items => new copy of POST object
		if (sourceID != null)
		{
			// copy /namespaces/{namespace_id}/items
			items.add(AdminUtil.getSearchPathFromId(sourceID));

			// Each copy uses the BiBus of the current request.
			BiBus biBus = BiBusUtils.getBiBus(request);
			// The isMove flag set to false lets the recursive query value reach the copy options.
			JSONObject options = generateCopyOptionsJson(queryParams, false);

			// Holds whatever the content manager returns for the copy. Its size decides the status
			// code below.
			List<?> result = null;
			String defaultName = queryParams.getString("defaultName");
			if (defaultName != null && !defaultName.isEmpty())
			{
				// update name at copy
				JsonArray newNameArray = new JsonArray();
				newNameArray.add(defaultName);
				// The target store id is turned into a search path, and the one-element name array
				// renames the single copied item.
				result = biBus.contentManager.copyRename(items, AdminUtil.getSearchPathFromId(targetID), newNameArray, options);
			}
			else
			{
				// just copy (no new name)
				result = biBus.contentManager.copy(items, AdminUtil.getSearchPathFromId(targetID), options);
			}

			Response.ResponseBuilder builder;
			// Exactly one returned entry gives 201 Created with a Location built from the result.
			// An empty, null or multi-entry result gives 204 with no Location.
			if (result != null && result.size() == 1)
			{
				builder = Response.status(Response.Status.CREATED).header("Location", AdminUtil.buildLocationURI(result));
			}
			else
			{
				builder = Response.noContent();
			}

			// Builds whichever of the two responses was chosen. A missing source is handled
			// separately with 400.
			return builder.build();
		}
		// no source id given
		return Response.status(Response.Status.BAD_REQUEST).build();
	}

	// params only copy.recursive can be present at copy
	private JSONObject generateCopyOptionsJson(QueryParams queryParams, Boolean isMove) throws JSONException
	{
		// Only keys present in the query string are added, so an empty object lets the content
		// manager use its own defaults.
		JSONObject options = new JSONObject();
		if (!isMove)
		{
			// recursive can only be present on copy call
			String recursive = queryParams.getBoolean("recursive").toString();
			// Builds the recursive flag string for a copy, and the stored value comes from the
			// two-argument getBoolean with false as fallback. For example, recursive=true stores
			// true, while recursive=yes stores whatever getBoolean makes of yes.
			if (recursive != null && !recursive.isEmpty())
			{
				options.put("recursive", queryParams.getBoolean("recursive", false));
			}
		}

		// updateAction can be present on move and copy
		String updateAction = queryParams.getString("updateAction");
		// An empty updateAction is treated as absent. Any other string is copied unchanged into
		// the options for both copy and move.
		if (updateAction != null && !updateAction.isEmpty())
		{
			options.put("updateAction", queryParams.getString("updateAction"));
		}
		// Passed unchanged to the copy, copyRename, move or moveRename call.
		return options;
	}

	@GET
	@Path("/system/printers/")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all printers", notes = "Get all printers under system", response = CMPrinter.class, responseContainer = "list")
	public Response queryAllPrinters()
	{
		// Paging and sorting come from the request, but pid is always forced to the root, so a
		// caller cannot list printers elsewhere. There is no filter-to-search switch.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		option.setPid("CAMID(\":\")");
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_SYSTEM_PRINTERS);
		return getPrinterService().listAll(option, endpointProperties);
	}

	@GET
	@Path("/system/printers/{printer_id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get a printer", notes = "Get a printer of system", response = CMPrinter.class)
	public Response queryPrinterById(@ApiParam(value = "a valid printer storeid", required = true) @PathParam("printer_id") String printerNameId)
	{
		// The printer store id goes straight to PrinterWebService.queryById.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_SYSTEM_PRINTERS_PRINTER_ID);
		return getPrinterService().queryById(printerNameId, endpointProperties);
	}

	@GET
	@Path("/users/")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all users", notes = "Get all users", response = CMAccount.class, responseContainer = "list")
	public Response queryAllAccounts()
	{
		// The type is forced to user before any routing, so both search and listing are limited to
		// accounts.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		option.setType("user");
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_USERS);
		// Support search
		if (option.getPid() != null)
		{
			// With a pid, a filter sends the request to the search service and its absence sends
			// it to the account lister.
			if (option.getFilter() != null)
			{
				return searchService.search(option, endpointProperties);
			}
			else
			{
				return getAccountService().listAll(option, endpointProperties);
			}
		}
		else
		{
			// default
			option.setPid("CAMID(\":\")");
			// Without a pid, the root is listed through listAll even if a filter was given. This
			// differs from roles and groups, where a filter always goes to search.
			return getAccountService().listAll(option, endpointProperties);
		}
	}

	@GET
	@Path("/users/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get a user", notes = "Get a user based on its storeid", response = CMAccount.class)
	public Response getAccountByID(@ApiParam(value = "a valid account storeid", required = true) @PathParam("id") String accountID)
	{
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_USERS_ID);
		// Lookup by account store id, with the user endpoint label.
		return getAccountService().queryById(accountID, endpointProperties);
	}

	@PUT
	@Path("/users/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Update a user", notes = "Update a user based on its storeid" + "\nExample of payload:\n" + JSON_BEGIN_TAG + "defaultName\":\"New name\",\n"
			+ "&nbsp;&nbsp;\"userName\":\"New name\",\n" + "&nbsp;&nbsp;\"givenName\":\"New name\",\n" + "&nbsp;&nbsp;\"password\":\"Pass@1234\",\n"
			+ "&nbsp;&nbsp;\"email\":\"newmail@mail.example\",\n" + "&nbsp;&nbsp;\"surName\":\"surName\",\n" + "&nbsp;&nbsp;\"cn\":\"cn\",\n"
			+ "&nbsp;&nbsp;\"description\":\"update a user\"\n" + JSON_END_TAG, response = CMAccount.class)
	public Response udpateAccount(@ApiParam(value = "a valid account storeid", required = true) @PathParam("id") String accountID,
			@ApiParam(value = "account properties", required = true) InputStream body)
	{
		// Capabilities are built from the request before the update, and they are passed with the
		// unread body so AccountService can apply them.
		UserCapabilities capabilities = new UserCapabilities(request);
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_USERS_ID);
		return getAccountService().update(accountID, body, endpointProperties, capabilities);
	}

	@PUT
	@Path("/users_ex/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Update an external user", notes = "Update an external user based on its storeid" + "\nExample of payload:\n" + JSON_BEGIN_TAG
			+ "defaultName\":\"New name\",\n" + "&nbsp;&nbsp;\"email\":\"newmail@mail.example\",\n" + "&nbsp;&nbsp;\"disabled\":true,\n"
			+ "&nbsp;&nbsp;\"hidden\":false\n" + JSON_END_TAG, response = CMAccount.class)
	public Response updateAccountEx(@ApiParam(value = "a valid account storeid", required = true) @PathParam("id") String accountID,
			@ApiParam(value = "account properties", required = true) String payload)
	{
		// Both checks must pass: the LDAP-backed userService must exist, and the built-in LDAP
		// must report it is started. Otherwise the fixed failure result below is returned.
		if (userService != null && AccountConfig.isBuildInLDAPStarted())
		{
			EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_USERS_EX_ID);

			// The account is first resolved through AccountService under the users_ex label, and
			// then it and the raw payload string are handed to UserService.updateEx.
			CMAccount cmAccount = accountService.getAccountById(accountID, endpointProperties);
			return userService.updateEx(cmAccount, payload);
		}
		// The failure is reported inside a JSON body with status failed and code 7, not through
		// the HTTP status, so callers have to read the body.
		ResponseResult result = new ResponseResult("failed", 7, "The internal LDAP server is not started");
		// HTTP 200 even on failure. The JSON engine serializes the ResponseResult fields.
		return Response.ok(JsonEngineFactory.getDefaultEngine().toJson(result)).build();
	}

	@POST
	@Path("/users/")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Create an user", notes = "Create a user" + "\nExample of payload:\n" + JSON_BEGIN_TAG + "defaultName\":\"New name\",\n"
			+ "&nbsp;&nbsp;\"userName\":\"New name\",\n" + "&nbsp;&nbsp;\"givenName\":\"New name\",\n" + "&nbsp;&nbsp;\"password\":\"123456\",\n"
			+ "&nbsp;&nbsp;\"email\":\"newmail@mail.example\",\n" + "&nbsp;&nbsp;\"surName\":\"surName\",\n" + "&nbsp;&nbsp;\"cn\":\"cn\",\n"
			+ "&nbsp;&nbsp;\"description\":\"creating a new user\"\n" + JSON_END_TAG, response = CMAccount.class)
	public Response addNewUser(@ApiParam(value = "namespace id", required = true) @QueryParam("pid") String pid,
			@ApiParam(value = "account properties", required = true)  final InputStream body)
	{
		// Only the route is logged, not the body, which can carry a password.
		logger.debug("POST /users/");
		UserCapabilities capabilities = new UserCapabilities(request);
		// The annotated pid is ignored, and the value is re-read from the servlet request. Absent
		// means null is passed as parentId.
		String parentId = request.getParameter("pid");
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_POST, ENDPOINT_PATH_USERS);
		// Unlike role and group creation, the user create call receives real capabilities built
		// from the request.
		return getAccountService().create(body, parentId, endpointProperties, capabilities);
	}
	
	@PUT
    @Path("/users/profile")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update an user of an OIDC namespace", notes = "Update a user of an OIDC namespace" + "\nExample of payload:\n" 
                                                             + JSON_BEGIN_TAG + "type\":\"account\",\n"
                                                             + "&nbsp;&nbsp;\"userName\":\"john.smith@mail.example\",\n"
                                                             + "&nbsp;&nbsp;\"givenName\":\"John\",\n"
                                                             + "&nbsp;&nbsp;\"email\":\"john.smith@mail.example\",\n"
                                                             + "&nbsp;&nbsp;\"surname\":\"Smith\",\n"
                                                             + "&nbsp;&nbsp;\"defaultName\":\"john smith (6666c888894a)\",\n"
                                                             + "&nbsp;&nbsp;\"disabled\":\"true\",\n"
                                                             + "&nbsp;&nbsp;\"camIdentity\":\"1234\"\n"
                                                             + JSON_END_TAG,
                                                             response = CMAccount.class)
    @ApiResponses(value = { @ApiResponse(code = 201, message = "User successfully updated") })
    public Response updateOIDCUser(@ApiParam(value = "namespace id", required = true) @QueryParam("pid") String pid,
                                   @ApiParam(value = "account properties", required = true) final JsonObject body)
    {

        // The body arrives already parsed as a JsonObject, not as a stream. The declared 201
        // response only documents the status, and AccountService.updateOIDCuser decides the actual
        // Response.
        UserCapabilities capabilities = new UserCapabilities(request);
        // The namespace comes from the pid query parameter, read directly from the request.
        String namespaceId = request.getParameter("pid");
        EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_OIDC_USERS_PROFILE);
        // The parsed body, namespace id, endpoint label and capabilities are all passed through to
        // AccountService.
        return getAccountService().updateOIDCuser(body, namespaceId, endpointProperties, capabilities);
    }

	@DELETE
	@Path("/users/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Delete a user", notes = "Delete a user based on its storeid")
	public Response deleteAccountByID(@ApiParam(value = "a valid account storeid") @PathParam("id") String accountID)
	{
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_DELETE, ENDPOINT_PATH_USERS_ID);
		// Delete by account store id, with no capabilities argument.
		return getAccountService().delete(accountID, endpointProperties);
	}

	@GET
	@Path("/users/{id}/preference")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get a user properties", notes = "Get a user properties based on its storeid", response = CMAccountPreference.class)
	public Response getAccountPreferenceByID(@ApiParam(value = "a valid user storeid", required = true) @PathParam("id") String accountID)
	{
		// Preferences are read through accountPreferenceService rather than AccountService, but
		// the same user store id is used.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_USERS_ID_PREFERENCE);

		return accountPreferenceService.queryById(accountID, endpointProperties);
	}

	@PUT
	@Path("/users/{id}/preference")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Update a user properties", notes = "Update a user properties based on its storeid" + "\nExample of payload:\n" + JSON_BEGIN_TAG
			+ "defaultName\":\"New name\",\n" + "&nbsp;&nbsp;\"userName\":\"New name\",\n" + "&nbsp;&nbsp;\"givenName\":\"New name\",\n"
			+ "&nbsp;&nbsp;\"password\":\"123456\",\n" + "&nbsp;&nbsp;\"email\":\"newmail@mail.example\",\n" + "&nbsp;&nbsp;\"surName\":\"surName\",\n"
			+ "&nbsp;&nbsp;\"cn\":\"cn\",\n" + "&nbsp;&nbsp;\"disabled\":true,\n" + "&nbsp;&nbsp;\"description\":\"update a new user preference\",\n"
			+ "&nbsp;&nbsp;\"\":\"creating a new user\",\n" + "&nbsp;&nbsp;\"homePage\":\"www.google.com\",\n" + "&nbsp;&nbsp;\"format\":\"HTML\",\n"
			+ "&nbsp;&nbsp;\"baseTextDirection\":\"Auto\",\n" + "&nbsp;&nbsp;\"biDirectionalFeaturesEnabled\":true,\n" + "&nbsp;&nbsp;\"shown\":true,\n"
			+ "&nbsp;&nbsp;\"userAccessiblityFeatures\":false\n" + JSON_END_TAG, response = CMAccountPreference.class)
	public Response udpateAccountPreference(@PathParam("id") String accountID, String jsonPayload)
	{
		// The payload arrives as a raw JSON string, and capabilities come from the request.
		UserCapabilities capabilities = new UserCapabilities(request);
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_USERS_ID_PREFERENCE);
		// Both the possibly null LDAP userService and the CM accountService are passed, so the
		// preference service can update both sides from the one payload.
		return accountPreferenceService.updateAccountPreferences(userService, accountService, jsonPayload, accountID, endpointProperties, capabilities);
	}

	@GET
	@Path("/groups")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all groups in cm", notes = "Get all groups in cm", response = CMGroup.class, responseContainer = "list")
	public Response queryAllGroupsInCM()
	{
		// The type is forced to group. Root defaulting and filter-based routing below mirror
		// queryAllRoles.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		option.setType("group");
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_GROUPS);
		// Default to the root node when no pid is given
		if (option.getPid() == null)
		{
			option.setPid("CAMID(\":\")");
		}
		// A filter routes the request to the search service with the group type and the resolved
		// pid.
		if (option.getFilter() != null)
		{
			return searchService.search(option, endpointProperties);
		}
		// Without a filter, the children of pid are listed through the group web service.
		return cmGroupWebService.listAll(option, endpointProperties);
	}

	@GET
	@Path("/groups/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get a group in cm", notes = "Get a group in cm based on its storeid", response = CMGroup.class)
	public Response queryCMGroupByID(@ApiParam(value = "a valid group storeid", required = true) @PathParam("id") String id)
	{
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_GROUPS_ID);
		// Lookup by group store id.
		return cmGroupWebService.queryById(id, endpointProperties);
	}

	@PUT
	@Path("/groups/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Update a group in cm", notes = "Update a group in cm" + "\nExample of payload:\n" + JSON_BEGIN_TAG + "defaultName\":\"New name\",\n"
			+ "&nbsp;&nbsp;\"description\":\"description\",\n" + "&nbsp;&nbsp;\"disabled\":true,\n" + "&nbsp;&nbsp;\"hidden\":false\n" + JSON_END_TAG, response = CMGroup.class)
	public Response updateCMGroup(@ApiParam(value = "a valid group storeid", required = true) @PathParam("id") String id,
			@ApiParam(value = "group properties to be updated", required = true) InputStream body)
	{
		// The body is passed unread, with null capabilities.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_GROUPS_ID);
		// FIXME add user capabilities for update
		return cmGroupWebService.update(id, body, endpointProperties, null);
	}

	@POST
	@Path("/groups")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Create a group in cm", notes = "Create a group in cm" + "\nExample of payload:\n" + JSON_BEGIN_TAG + "defaultName\":\"New name\",\n"
			+ "&nbsp;&nbsp;\"description\":\"description\"\n" + JSON_END_TAG, response = CMGroup.class)
	public Response addNewCMGroup(final InputStream body)
	{

		// A missing pid reaches the service as a null parentId, and the service decides where the
		// group is created.
		String parentId = request.getParameter("pid");
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_POST, ENDPOINT_PATH_GROUPS);
		// FIXME add user capabilities for creating group
		return cmGroupWebService.create(body, parentId, endpointProperties, null);
	}

	@DELETE
	@Path("/groups/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Delete a group in cm", notes = "Delete a group in cm based on its storeid")
	public Response deleteCMGroup(@ApiParam(value = "a valid group storeid", required = true) @PathParam("id") String id)
	{

		// Delete by group store id, with no capabilities argument.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_DELETE, ENDPOINT_PATH_GROUPS_ID);
		return cmGroupWebService.delete(id, endpointProperties);
	}

	@GET
	@Path("/groups/{id}/items")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get child elements of a group", notes = "Get child elements of group based on its storeid", response = CMMember.class, responseContainer = "list")
	public Response getAllGroupItems(@ApiParam(value = "a group storeid", required = true) @PathParam("id") String id,
			@ApiParam(PAGINATION_NOTE) @QueryParam("page") String pagesForSwagger, @ApiParam(SORTING_NOTE) @QueryParam("sorting") String sortingForSwagger,
			@QueryParam("types") String typeForSwagger, @QueryParam("pid") String pidForSwagger, @QueryParam("search") String searchForSwagger,
			@QueryParam("searchFilter") String searchFilterForSwagger, @QueryParam("fields") String fieldsForSwagger)
	{

		// quick check group id existence
		cmGroupWebService.queryById(id, null);

		// The Response of the existence check above is not kept. The options are parsed from the
		// request, and pid is pinned to this group's id.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		option.setPid(id);

		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_GROUPS_ID_ITEMS);
		// A group's children are listed through folderService, as for roles, and there is no
		// filter branch.
		return folderService.listAll(option, endpointProperties);

	}

	@GET
	@Path("/groups/{id}/members")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all group member in cm", notes = "Get all group members in cm based on its storeid")
	public Response getAllMembersInGroup(@ApiParam(value = "a valid group storeid", required = true) @PathParam("id") String id)
	{
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_GROUPS_ID_MEMBERS);
		// Returns the direct members reported for the group id.
		return cmGroupWebService.getMembersInGroup(id, endpointProperties);
	}

	@POST
	@Path("/groups/{id}/members")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Add members to a group in cm", notes = "Add members to a group in cm based on its storeid" + "\nExample of payload:\n" + "{\n"
			+ "\"groups\":\n" + "[\n" + "&nbsp;&nbsp;{\n" + "&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xOjpBbGwgQXV0aGVudGljYXRlZCBVc2Vycw__\"\n" + "&nbsp;&nbsp;},\n"
			+ "&nbsp;&nbsp;{\n" + "\"id\":\"xOjpBbm9ueW1vdXM_\"\n" + "&nbsp;&nbsp;}\n" + "],\n" + "\"users\":\n" + "[\n" + "&nbsp;&nbsp;{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xOjpBbGwgQXV0aGVudGljYXRlZCBVc2Vycw__\"\n" + "&nbsp;&nbsp;},\n" + "&nbsp;&nbsp;{\n" + "\"id\":\"xOjpBbm9ueW1vdXM_\"\n"
			+ "&nbsp;&nbsp;}\n" + "],\n" + "\"roles\":\n" + "[\n" + "&nbsp;&nbsp;{\n" + "&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xOjpBbGwgQXV0aGVudGljYXRlZCBVc2Vycw__\"\n"
			+ "&nbsp;&nbsp;},\n" + "&nbsp;&nbsp;{\n" + "\"id\":\"xOjpBbm9ueW1vdXM_\"\n" + "&nbsp;&nbsp;}\n" + "]\n" + JSON_END_TAG)
	public Response addMembersToGroup(@ApiParam(value = "a valid group storeid", required = true) @PathParam("id") String id,
			@ApiParam(value = "group members to be added", required = true) InputStream body)
	{
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_POST, ENDPOINT_PATH_GROUPS_ID_MEMBERS);
		// The body, with separate groups, users and roles arrays of ids, is passed unread to the
		// group web service.
		return cmGroupWebService.addMembersToGroup(id, body, endpointProperties);
	}

	@POST
	@Path("/groups/{id}/bulk_membership")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(response = BulkMembershipResponse.class, responseContainer = "list", value = "Add bulk members", notes = "Add bulk members \nExample of payload:\n{\n"
			+ "   &nbsp;&nbsp;\"objectPaths\": [\n"
			+ "   &nbsp;&nbsp;&nbsp;&nbsp;     \"norbevia/everyone\",\n"
			+ "   &nbsp;&nbsp;&nbsp;&nbsp;     \"IBM/User1\",\n"
			+ "   &nbsp;&nbsp;&nbsp;&nbsp;     \"OpenLdap/test user5\",\n"
			+ "   &nbsp;&nbsp;&nbsp;&nbsp;     \"norbevia/Consumers\"\n"
			+ "   &nbsp;&nbsp; ]\n"
			+ JSON_END_TAG)
	public Response addBulkMmebersToGroup(@ApiParam(value = "a group storeid", required = true) @PathParam("id") String groupId,
			@ApiParam(value = "group members", required = true) InputStream body)
	{
		// Same objectPaths payload as the role bulk route, but resolved into group membership by
		// CMGroupWebService.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_POST, ENDPOINT_PATH_GROUPS_ID_BULK_MEMBERSHIP);
		return cmGroupWebService.addBulkMembersToGroup(groupId, body, endpointProperties);
	}

	@PUT
	@Path("/groups/{id}/members")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Remove members to a group in cm", notes = "Remove members to a group in cm based on its storeid" + "\nExample of payload:\n" + "{\n"
			+ "\"groups\":\n" + "[\n" + "&nbsp;&nbsp;{\n" + "&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xOjpBbGwgQXV0aGVudGlj\"\n" + "&nbsp;&nbsp;},\n" + "&nbsp;&nbsp;{\n"
			+ "\"id\":\"xOjpBbm9ueW1vdXM_\"\n" + "&nbsp;&nbsp;}\n" + "],\n" + "\"users\":\n" + "[\n" + "&nbsp;&nbsp;{\n" + "&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"xjYXRlZCBVc2Vycw__\"\n"
			+ "&nbsp;&nbsp;},\n" + "&nbsp;&nbsp;{\n" + "\"id\":\"xOjpBbm9ueW1vdXM_\"\n" + "&nbsp;&nbsp;}\n" + "],\n" + "\"roles\":\n" + "[\n" + "&nbsp;&nbsp;{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"x2Vycw__\"\n" + "&nbsp;&nbsp;},\n" + "&nbsp;&nbsp;{\n" + "\"id\":\"xOjpBbm9ueW1vdXM_\"\n" + "&nbsp;&nbsp;}\n" + "]\n"
			+ JSON_END_TAG)
	public Response removeMembersFromGroup(@ApiParam(value = "a valid group storeid", required = true) @PathParam("id") String id,
			@ApiParam(value = "group members to be removed", required = true) InputStream body)
	{
		// PUT removes the listed members rather than replacing them. The payload shape is the same
		// as the POST that adds them.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_GROUPS_ID_MEMBERS);
		return cmGroupWebService.removeMembersFromGroup(id, body, endpointProperties);
	}

	@GET
	@Path("/folders")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get first level folders", notes = "Get all first level folders", response = CMGroup.class, responseContainer = "list")
	public Response queryFirstLevelFolders()
	{
		// No type is forced here, so the request's types parameter reaches the lister or search
		// unchanged. pid still defaults to the root.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_FOLDERS);
		// Default to the root node when no pid is given
		if (option.getPid() == null)
		{
			option.setPid("CAMID(\":\")");
		}
		// As in the other root listings, a filter switches from folder listing to search.
		if (option.getFilter() != null)
		{
			return searchService.search(option, endpointProperties);
		}
		return folderService.listAll(option, endpointProperties);
	}

	@GET
	@Path("/folders/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get a first level folder", notes = "Get a specific first level folders", response = CMGroup.class)
	public Response getFolderByID(@ApiParam(value = "a valid folder storeid", required = true) @PathParam("id") String roleID)
	{
		// The path id, named roleID here, is a folder store id, except for the reserved value
		// root.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_FOLDERS_ID);
		// Matches root in any case, so ROOT and Root also list namespaces instead of looking up a
		// folder.
		if (roleID.equalsIgnoreCase("root"))
		{
			// "root" lists all namespaces
			CMQueryOption option = new CMQueryOption();
			// Same /directory listing as queryAllNamespaces, with a fresh option that ignores
			// request parameters, but under the folders endpoint label.
			option.setPid("/directory");
			return getNamespaceService().listAll(option, endpointProperties);
		}
		else
		{
			// Any other id is treated as a folder store id.
			return folderService.queryById(roleID, endpointProperties);
		}
	}

	@GET
	@Path("/folders/{id}/items")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all items of a folder", notes = "Get all items in a folder based on folder storeid", responseContainer = "list")
	public Response getFoldersItems(@ApiParam(value = "a valid folder storeid", required = true) @PathParam("id") String folderId,
			@ApiParam(PAGINATION_NOTE) @QueryParam("page") String pagesForSwagger, @ApiParam(SORTING_NOTE) @QueryParam("sorting") String sortingForSwagger,
			@QueryParam("types") String typeForSwagger, @QueryParam("pid") String pidForSwagger, @QueryParam("search") String searchForSwagger,
			@QueryParam("searchFilter") String searchFilterForSwagger, @QueryParam("fields") String fieldsForSwagger)
	{
		// The label is created before the existence check, which itself runs with a null label.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_FOLDERS_ID_ITEMS);

		// quick check folder id existence, no filtering
		folderService.queryById(folderId, null);

		// The path folder id replaces any pid the caller sent, so both branches stay inside this
		// folder.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		option.setPid(folderId);

		// Without a filter, the folder's children are listed. With one, the same scoped option
		// goes to search.
		if (option.getFilter() == null)
		{
			return folderService.listAll(option, endpointProperties);
		}
		return searchService.search(option, endpointProperties);
	}

	@POST
	@Path("/folders")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Create a folder", notes = "Create a new folder" + "\nExample of payload:\n" + "{\n\"defaultName\": \"new folder\",\n"
			+ "\"description\": \"this is a new folder\"" + "\n}\n")
	public Response creatFolder(@ApiParam(value = "folder object payload", required = true) final InputStream body)
	{
		// A missing pid is passed as a null parentId, and capabilities are null.
		String parentId = request.getParameter("pid");
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_POST, ENDPOINT_PATH_FOLDERS);
		// FIXME add user capabilities
		return folderService.create(body, parentId, endpointProperties, null);
	}

	@DELETE
	@Path("/folders/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Delete a folder", notes = "Delete a folder based on its storeid")
	public Response deleteFolderByID(@ApiParam(value = "a valid folder storeid", required = true) @PathParam("id") String folderID)
	{
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_DELETE, ENDPOINT_PATH_FOLDERS_ID);
		// Delete by folder store id. Whether a non-empty folder can be deleted is up to
		// FolderService.
		return folderService.delete(folderID, endpointProperties);
	}

	@PUT
	@Path("/folders/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Update a folder", notes = "Update a folder based on its storeid" + "\nExample of payload:\n" + "{\n\"defaultNmae\": \"new folder name\",\n"
			+ "\"description\": \"this is a new folder\",\n" + "\"disabled\": false,\n" + "\"hidden\": false\n" + "}\n", response = CMFolder.class)
	public Response updateFolderByID(@ApiParam(value = "a valid folder storeid", required = true) @PathParam("id") String folderId,
			@ApiParam(value = "folder properties", required = true) InputStream body)
	{
		// The folder properties stream is passed unread, with null capabilities.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_FOLDERS_ID);
		// FIXME add user capabilities
		return folderService.update(folderId, body, endpointProperties, null);
	}

	@GET
	@Path("/users/{id}/createprofile")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Create the profile of a user", notes = "Create the profile of a user if it exists")
	public Response createUserProfile(@ApiParam(value = "a user's storeid", required = true) @PathParam("id") String userStoreId)
	{
		// A GET that creates state. It builds no EndpointProperty, and only the store id is passed
		// on.
		logger.debug("GET /users" + userStoreId + "/createprofile");
		return accountPreferenceService.createProfile(userStoreId);
	}

	/**
	 * Bulk creation from an uploaded CSV needs the built-in LDAP to be enabled, while
	 * updateAccountEx needs it started. When bulk creation is not enabled the upload is not read
	 * and 204 No Content is returned. The same happens when the LDAP-backed userService is unavailable.
	 */
	@POST
	@Path("/uploadfile")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes("multipart/form-data")
	@ApiOperation(value = "Upload a file", notes = "Upload a csv format file to create users")
	public Response createUsersInBatch(@ApiParam(value = "csv format file", required = true) InputStream is) throws IOException
	{
		// userService must be non-null and the built-in LDAP must be enabled. Otherwise the stream
		// is left unread and 204 is returned.
		if (userService != null && AccountConfig.isBuildInLDAPEnabled())
		{
			// The whole multipart stream is passed to UserService, which is responsible for
			// reading the CSV and building the Response.
			return userService.createUsersInBulk(is);
		}
		return Response.noContent().build();
	}

	@GET
    @Path("/ads_state")
    @Produces(MediaType.APPLICATION_JSON)
    public Response isDepInstall() {
        // The JSON is built by string concatenation, and the boolean prints as true or false, for
        // example { "ads-state" : true}. The value reflects whether the built-in LDAP is started,
        // not whether it is enabled.
        String retJsonStr = "{ \"ads-state\" : " + AccountConfig.isBuildInLDAPStarted() + "}";
        return Response.ok(retJsonStr).build();
    }

	@GET
	@Path("/users/{id}/memberof")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all groups or roles", notes = "Get all groups or roles that contains this user")
	public Response getUserMemberOf(@ApiParam(value = "a valid user storeid", required = true) @PathParam("id") String storeId)
	{

		// All three memberof handlers call the same getMembershipById, so the id alone identifies
		// the user, group or role. Only the endpoint label differs.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_USERS_ID_MEMBEROF);
		return membershipService.getMembershipById(storeId, endpointProperties);
	}

	@GET
	@Path("/groups/{id}/memberof")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all groups or roles", notes = "Get all groups or roles that contains this group")
	public Response getGroupMemberOf(@ApiParam(value = "a valid group storeid", required = true) @PathParam("id") String groupId)
	{
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_GROUPS_ID_MEMBEROF);
		// Same lookup as getUserMemberOf, labelled with the groups memberof route.
		return membershipService.getMembershipById(groupId, endpointProperties);
	}

	@GET
	@Path("/roles/{id}/memberof")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all groups or roles", notes = "Get all groups or roles that contains this roles")
	public Response getRoleMemberOf(@ApiParam(value = "a valid role storeid", required = true) @PathParam("id") String roleId)
	{
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_ROLES_ID_MEMBEROF);
		// Same lookup again, labelled with the roles memberof route.
		return membershipService.getMembershipById(roleId, endpointProperties);
	}

	@GET
	@Path("/cmsearch")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all users/groups/roles", notes = "Get all users/groups/roles based on search type")
	public Response searchObjects()
	{
		logger.debug("GET /cmsearch");
		// No type or pid is forced, so the search scope is whatever the request's query parameters
		// give.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_CMSEARCH);
		// Every filtered listing in this resource ends in this same search call, with its own
		// forced fields.
		return searchService.search(option, endpointProperties);
	}

	/** ----------------- EXPORT SPEC ------------------ */
	@GET
	@Path("/exports")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get exports spec", notes = "Get all exports specs", response = CMExport.class, responseContainer = "list")
	public Response queryAllDeployments()
	{
		// Export specs are always listed under /adminFolder, replacing any pid in the request.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		option.setPid("/adminFolder");
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_EXPORTS);
		return exportService.listAll(option, endpointProperties);
	}

	@GET
	@Path("/exports/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get an export spec", notes = "Get an export spec", response = CMExport.class)
	public Response queryByDeploymentId(@ApiParam(value = "a valid spec storeid", required = true) @PathParam("id") String id)
	{
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_EXPORTS_ID);
		// Lookup of a single export spec by store id.
		return exportService.queryById(id, endpointProperties);
	}

	@GET
	@Path("/exports/{id}/status")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get an spec exporting status", notes = "Get an spec exporting status")
	public Response getExportStatus(@ApiParam(value = "a valid spec storeid", required = true) @PathParam("id") String id)
	{
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_EXPORTS_ID_STATUS);
		// Reports the progress of a run started through runExport, keyed by the spec store id.
		return exportService.getExportStatus(id, endpointProperties);
	}

	@POST
	@Path("/exports")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Create an export spec", notes = "Create a new export spec", response = CMExport.class)
	public Response createExportDeployment( final InputStream in)
	{
		// Only the route is logged. The spec body is not.
		logger.debug("POST /exports");
		// New specs are always created under /adminFolder, the same parent the listing uses, with
		// null capabilities.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_POST, ENDPOINT_PATH_EXPORTS);
		// FIXME add user capabilities
		return exportService.create(in, "/adminFolder", endpointProperties, null);
	}

	@PUT
	@Path("/exports/{id}/run")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Import an export spec", notes = "Import an export spec", response = CMExport.class)
	public Response runExport(@ApiParam(value = "a valid spec storeid", required = true) @PathParam("id") String id)
	{
		// PUT on run starts the export of the spec. getExportStatus is then polled with the same
		// id.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_EXPORTS_ID_RUN);
		return exportService.exportPackage(id, endpointProperties);
	}

	@DELETE
	@Path("/exports/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Delete an export spec", notes = "Delete an export spec")
	public Response removeDeploymentbyId(@ApiParam(value = "a valid spec storeid", required = true) @PathParam("id") String id)
	{
		// The id is logged before the delete is delegated.
		logger.debug("DELETE /exports/" + id);
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_DELETE, ENDPOINT_PATH_EXPORTS_ID);
		// Delete by spec store id.
		return exportService.delete(id, endpointProperties);
	}

	/** ----------------- IMPORT SPEC ------------------ */
	@GET
	@Path("/imports")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get imports spec", notes = "Get all imports specs", response = CMImport.class, responseContainer = "list")
	public Response queryAllImports()
	{
		// Import specs share the /adminFolder parent with export specs, and ImportService decides
		// which objects are listed.
		CMQueryOption option = CMQueryOption.parseFrom(request);
		option.setPid("/adminFolder");
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_IMPORTS);
		return importService.listAll(option, endpointProperties);
	}

	@GET
	@Path("/imports/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get an imports spec", notes = "Get an imports spec", response = CMExport.class)
	public Response queryByImportId(@ApiParam(value = "a valid spec storeid", required = true) @PathParam("id") String id)
	{
		// Lookup of a single import spec by store id.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPOINT_PATH_IMPORTS_ID);
		return importService.queryById(id, endpointProperties);
	}

	@GET
	@Path("/imports/{id}/status")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get an spec importing status", notes = "Get an spec importing status")
	public Response getImportStatus(@ApiParam(value = "a valid spec storeid", required = true) @PathParam("id") String id)
	{
		// Status of a restore started by runImport for the same spec id.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_GET, ENDPONT_PATH_IMPORTS_ID_STATUS);
		return importService.getStatus(id, endpointProperties);
	}

	@POST
	@Path("/imports")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Create an import spec", notes = "Create a new import spec", response = CMImport.class)
	public Response createDeploymentImport( final InputStream in)
	{
		// New import specs are created under /adminFolder, with null capabilities.
		logger.debug("POST /imports");
		// Only the route is logged, as for exports.
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_POST, ENDPOINT_PATH_IMPORTS);
		// FIXME add user capabilities
		return importService.create(in, "/adminFolder", endpointProperties, null);
	}

	@PUT
	@Path("/imports/{id}/run")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Import an import spec", notes = "Import an import spec", response = CMImport.class)
	public Response runImport(@ApiParam(value = "a valid spec storeid", required = true) @PathParam("id") String id)
	{
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_PUT, ENDPOINT_PATH_IMPORTS_ID_RUN);
		// Starts restoring the package described by the spec. Progress is read back through
		// getImportStatus.
		return importService.restorePackage(id, endpointProperties);
	}

	@DELETE
	@Path("/imports/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Delete an import spec", notes = "Delete an import spec")
	public Response removeImportstbyId(@ApiParam(value = "a valid spec storeid", required = true) @PathParam("id") String id)
	{
		// The id is logged before the delete is delegated.
		logger.debug("POST /imports/" + id);
		EndpointProperty endpointProperties = new EndpointProperty(HTTP_METHOD_DELETE, ENDPOINT_PATH_IMPORTS_ID);
		// Delete by import spec store id.
		return importService.delete(id, endpointProperties);
	}

	/** ----------------- BACKUP ------------------ */
	@GET
	@Path("/backups")
	@Produces(MediaType.APPLICATION_JSON)
	public Response queryListOfPackages()
	{
		// Takes no query options, path id or endpoint label. The Response comes entirely from
		// PackageService.
		return packageService.listAllPackages();
	}

}
