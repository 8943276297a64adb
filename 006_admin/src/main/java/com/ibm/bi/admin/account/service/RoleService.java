/*
 * Exposes role administration as JAX-RS Response objects: it lists, fetches, creates, updates and
 * deletes roles, and reads or changes a role's members. Each operation goes through a
 * CMClientService built on the shared m_soapBridgeClient. getRoleService creates that client only
 * when none is set, while getAccountService and getCMGroupService replace it on every call. Member
 * edits take two paths. manageMembers parses users/groups/roles arrays, applies add, delete or
 * override to the role's current member list through updateRoleMembers, and sends only a members
 * payload. The bulk path resolves search paths, filters out self-references and loops, merges the
 * rest into the role and updates the whole role.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.cmservice.CMAccountService;
import com.ibm.bi.admin.account.cmservice.CMClientService;
import com.ibm.bi.admin.account.cmservice.CMGroupService;
import com.ibm.bi.admin.account.cmservice.CMRoleService;
import com.ibm.bi.admin.account.commons.BulkMembershipHelper;
import com.ibm.bi.admin.account.model.BulkMembershipObjects;
import com.ibm.bi.admin.account.model.BulkMembershipResponse;
import com.ibm.bi.admin.account.model.CMAccount;
import com.ibm.bi.admin.account.model.CMBaseObject;
import com.ibm.bi.admin.account.model.CMGroup;
import com.ibm.bi.admin.account.model.CMMember;
import com.ibm.bi.admin.account.model.CMRole;
import com.ibm.bi.admin.account.model.CMRoleMember;
import com.ibm.bi.admin.account.utilities.AccountMessageKeys;
import com.ibm.bi.admin.account.utilities.AccountUtils;
import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.json.JsonEngineFactory;
import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.response.RetListData;
import com.ibm.bi.admin.commons.utilities.AdminLogger;
import com.ibm.bi.admin.commons.utilities.AdminLoggerFactory;
import com.ibm.bi.admin.commons.utilities.AdminUtil;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * 
 * Role services.
 *
 */
public class RoleService implements ResourceService {
	private static final AdminLogger LOG = AdminLoggerFactory.getLogger(RoleService.class);
	/**
	 * Injected by JAX-RS, but setRoleServiceRequest overwrites it. It supplies the bus for new
	 * SOAP clients and the locale for error bodies.
	 */
	@Context
	protected HttpServletRequest m_request;
	
	@Context
	protected HttpServletResponse response;

	@Inject
	protected JsonEngine m_jsonEngine;
	
	/**
	 * Passed to every CMGroupService through setNamespace; this class only reads it.
	 */
	private String namespacePath; 
	
	/**
	 * Shared by all service factories below. Whichever factory ran last decides which client later
	 * calls use.
	 */
	protected SoapBridgeClient m_soapBridgeClient;
	//Add a flag to indicate whether there are duplicate memebers in request body for role update
	private boolean hasDuplicateEntries = false;
	
	/**
	 * Per-item status codes handed to BulkMembershipHelper when a bulk input path is rejected.
	 */
	private static final String BULK_IMPORT_NO_SUCH_OBJECT = "NO_SUCH_OBJECT";
	private static final String BULK_IMPORT_DUPLICATE = "DUPLICATE";
	private static final String BULK_IMPORT_OBJECTS_LOOPED = "OBJECTS_LOOPED";

	
	// Operations that can be applied to the members of a role
	private enum ActionEnum {
		/**
		 * override differs from add in that manageMembers clears the existing member list first,
		 * so the body becomes the complete new membership.
		 */
		add , delete, override 
	}
	
	/**
	 * Sets the necessary information for the service.
	 * 
	 * @param _soapBridgeClient
	 *            A SoapBridgeClient.
	 * @param _request
	 *            An HttpServletRequest.
	 */
	public void setRoleServiceRequest(SoapBridgeClient _soapBridgeClient,
		HttpServletRequest _request) {
		// Must be called before any service method when the class is not container-managed,
		// because the factories read m_request to reach the bus.
		m_soapBridgeClient = _soapBridgeClient;
		m_request = _request;

		// use default json engine if not passed in
		if (m_jsonEngine == null) {
			// Keeps callers that never injected an engine from failing on toJson/fromJson later.
			m_jsonEngine = JsonEngineFactory.getDefaultEngine();
		}
	}
	
	// Those names need keep the same to the value defined by norbevia bus api
	private enum MemberTypeOfRole {
		/**
		 * The plural names are the keys read from a manageMembers request body. The singular names
		 * are the type strings stored on CMMember and matched in getMembersInRole.
		 */
		users("users"), account("account"), group("group"), groups("groups"), role("role") , roles("roles");

		private String name;
		private MemberTypeOfRole(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
	}
	/**
	 * Creates a client service for roles.
	 * 
	 * @return A CMClientService.
	 */
	protected CMClientService<CMRole> getRoleService() {
		CMRoleService roleService = null;

		try {
			// Created lazily, so a client set through setRoleServiceRequest is reused instead of
			// replaced.
			if (m_soapBridgeClient == null) {
				m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
			}
			roleService = new CMRoleService(m_soapBridgeClient);
		} catch (Exception e) {
            // Any construction failure, including a bus lookup failure, surfaces as an unchecked
            // AdminException.
            throw new AdminException(e);
		}

		return roleService;
	}
	
	/**
	 * Gets the JsonEngine instance for this service.
	 *
	 * @return The JsonEngine
	 */
	protected JsonEngine getJsonEngine() {
		return m_jsonEngine;
	}

	protected CMClientService<CMAccount> getAccountService() throws AdminException {
		CMAccountService accountService = null;

		try {
			// Unlike getRoleService, this always builds a fresh client and replaces the shared
			// field.
			m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
			accountService = new CMAccountService(m_soapBridgeClient);
		} catch (Exception e) {
            throw new AdminException(e);
		}
		return accountService;
	}
	/**
	 * Creates a CMGROUPService
	 * 
	 * @return A CMClientService for groups.
	 */
	protected CMClientService<CMGroup> getCMGroupService() throws AdminException {
		CMGroupService cmGroupService = null;

		try {
			m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
			cmGroupService = new CMGroupService(m_soapBridgeClient);
			// Group lookups are scoped to namespacePath, which stays null unless something outside
			// this class sets it.
			cmGroupService.setNamespace(namespacePath);
		} catch (Exception e) {
            throw new AdminException(e);
		}
		return cmGroupService;
	}

	@Override
	public Response listAll(CMQueryOption option, EndpointProperty endpointProperties) {
		// Paging and ordering options pass straight through to the role service. The result is
		// wrapped in RetListData before serialization.
		List<CMRole> roles = this.getRoleService().listCertainInstances(option.getPid(),
				option.getObjectsFrom(), option.getObjectsNumber(), option.getOrderBy(),
				endpointProperties);
		RetListData<CMRole> retData = new RetListData<>(roles);
		return Response.ok(m_jsonEngine.toJson(retData)).build();
	}
	
	public Response getMembersInRole(String roleId, EndpointProperty ep) {
		// Requests these properties on each referenced member, so every member comes back with its
		// name, path, ancestors and user name without a separate lookup per member.
		Map<String, Object> options = Utils.buildQUeryOptionsWithRefProps(
				"members", new String[] { "defaultName", "storeID", "searchPath", "ancestors" , "userName" });
		CMRole role = this.getRoleService().getByStoreIdUsingRefProps(roleId, ep, options);
		CMRoleMember members = new CMRoleMember();
		// Starts false and is switched on by activateUnavailableMembersFlag when the first
		// unresolved member is found.
		Boolean unavailableMembersExist = false; 
		members.setUnavailableMembersExist(unavailableMembersExist);
		if (role != null && (role.getMembers() != null)) {
			Iterator<CMMember> iterMember = role.getMembers().iterator();
			while (iterMember.hasNext()) {
				CMMember member = iterMember.next();
				String id = member.getId();
				// Members without an id cannot be mapped to an object, so they are neither listed
				// nor counted as unavailable.
				if(id == null)
				{
					//continue the loop if id is null
					continue;
				}
				String defaultName = member.getDefaultName();
				String searchPath = member.getSearchPath();
				JSONArray ancestors = member.getAncestors();
				// Type matching ignores case, so "ACCOUNT" and "account" both land in users.
				// Members whose type is not account, group or role are silently dropped.
				if(member.getType().equalsIgnoreCase(MemberTypeOfRole.account.getName()))
				{
					CMAccount account = new CMAccount();
					account.setId(id);
					account.setType("account");
					account.setObjectClass("account");
					// A null defaultName means the reference could not be resolved, for example a
					// deleted account. The member is left out of the list and only raises the
					// flag.
					if(defaultName == null)
					{
						// raise unavailableMembersExist flag and the flag may already be true
						unavailableMembersExist = activateUnavailableMembersFlag(members, unavailableMembersExist);
						continue;
					}
					else{
					account.setSearchPath(searchPath);
					account.setDefaultName(defaultName);
					account.setAncestors(ancestors);
					account.setUserName(member.getUserName());
					members.getUsers().add(account);
					}
				}
				else if(member.getType().equalsIgnoreCase(MemberTypeOfRole.group.getName()))
				{
					CMGroup cmGroup = new CMGroup();
					cmGroup.setId(id);
					cmGroup.setType("group");
					cmGroup.setObjectClass("group");
					if(defaultName == null)
					{
						// raise unavailableMembersExist flag and the flag may already be true
						unavailableMembersExist = activateUnavailableMembersFlag(members, unavailableMembersExist);
						continue;
					}
					else{
					cmGroup.setSearchPath(searchPath);
					cmGroup.setDefaultName(defaultName);
					cmGroup.setAncestors(ancestors);
					members.getGroups().add(cmGroup);
					}
					}
				else if(member.getType().equalsIgnoreCase(MemberTypeOfRole.role.getName()))
				{
					CMRole cmRole = new CMRole();
					cmRole.setId(id);
					cmRole.setType("role");
					cmRole.setObjectClass("role");
					if(defaultName == null)
					{
						// raise unavailableMembersExist flag and the flag may already be true
						unavailableMembersExist = activateUnavailableMembersFlag(members, unavailableMembersExist);
						continue;
					}
					else{
					cmRole.setSearchPath(searchPath);
					cmRole.setDefaultName(defaultName);
					cmRole.setAncestors(ancestors);
					members.getRoles().add(cmRole);
					}
				}
			}
		}
		return Response.ok(m_jsonEngine.toJson(members)).build();
	}

	//If a member is unavailable, raise the unavailableMembersExist flag to prompt the user to delete unavailable members
	private Boolean activateUnavailableMembersFlag(CMRoleMember members, Boolean unavailableMembersExist) {
		// Sets the flag on the response object only on the first transition. The returned value
		// lets the caller keep its local copy in step.
		if(!unavailableMembersExist){
			unavailableMembersExist = true;
			members.setUnavailableMembersExist(true);
		}
		return unavailableMembersExist;
	}

	@Override
	public Response queryById(String id, EndpointProperty ep) {
		List<CMRole> roles = new ArrayList<CMRole>();
		CMRole role = this.getRoleService().getByStoreId(id, ep);
		if (role == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(
                new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build();
		} else {
			// A role with no owner entries gets the localized "none" owner name instead of a
			// lookup.
			if (role.getOwner() == null || role.getOwner().size()==0) {
				role.setOwnerString(Utils.getOwnerDefaultNameAsNone(m_request));
			} else {
				try {
					// Only the first owner's searchPath is used to resolve the displayed owner
					// name.
					role.setOwnerString(Utils.getOwnerDefaultName(m_request, role.getOwner().getJSONObject(0).optString("searchPath")));
				} catch (JSONException e) {
					throw new AdminException(e);
				}
			}
			roles.add(role);
			RetListData<CMRole> retData = new RetListData<>(roles);
			return Response.ok(m_jsonEngine.toJson(retData)).build();
		}

	}

	@Override
	public Response update(String id, InputStream body, EndpointProperty endPoint,
			UserCapabilities capabilities) {
		Response.ResponseBuilder builder = null;
		try {
			String roleJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
			CMRole preRole = this.getRoleService().getByStoreId(id, endPoint);
			if (preRole == null) {
	            return Response.status(Response.Status.NOT_FOUND).entity(
	                new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build();
			} else {
				// The body is passed through the stored role's holdDefaultValueInCM before
				// parsing, so the saved role is built from that method's result, not the raw
				// request text.
				roleJson = preRole.holdDefaultValueInCM(roleJson);
				CMRole role = m_jsonEngine.fromJson(roleJson, CMRole.class);
				// The id from the path overrides any id in the body, so the update always targets
				// the role that was looked up.
				role.setId(id);
				this.getRoleService().update(role);
				builder = Response.ok(m_jsonEngine.toJson(role));
			}
		} catch (IOException e) {
            throw new AdminException(e);
		}

		// builder is non-null here because the not-found branch returns and IO errors throw.
		return builder.build();
	}

	@Override
	public Response delete(String id, EndpointProperty endPoint) {
		CMRole preRole = this.getRoleService().getByStoreId(id, endPoint);
		if (preRole == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(
                    new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build();
		} else {
			// Deletion needs only the id, so a bare CMRole is sent instead of the fetched one.
			CMRole role = new CMRole();
			role.setId(id);
			this.getRoleService().delete(role);
		}
		return Response.ok("{}").build();
	}

	@Override
	public Response create(InputStream body, String contextPath, EndpointProperty ep,
			UserCapabilities capabilities) {
		String roleJson = null;
		Response.ResponseBuilder builder = null;
		CMRole role = null;
		try {
			roleJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
			role = m_jsonEngine.fromJson(roleJson, CMRole.class);
		} catch (IOException e2) {
            throw new AdminException(e2);
		}
		try { // raised an exception if the role is a duplicate of another role of the same name
			String ret = this.getRoleService().add(role, contextPath);
			JsonObject jsonresponse = JsonObject.parseString(ret, false);
			// The Location header comes from _meta.links.self.url in the service's JSON reply. A
			// reply without that structure fails here and is wrapped by the catch below.
			builder = Response.ok(ret).header("location",
					jsonresponse.getObject("_meta").getObject("links").getObject("self").get("url"));
		} catch (Exception e) {
			// Only a SOAP cause with error code cmDuplicateName (matched ignoring case) becomes
			// the duplicate-name message. Every other failure is wrapped as a generic
			// AdminException.
			if (e.getCause() instanceof com.ibm.bi.soap.services.SoapException && ((SoapException) e.getCause()).getErrorCode()
					.equalsIgnoreCase("cmDuplicateName")) {
				throw new AdminException(AccountMessageKeys.DUPLICATED_NAME_ERROR);
			} else {
			throw new AdminException(e);
			}
		}
		return builder.build();
	}

	/**
	 * Removes members from the specified role.
	 * 
	 * @param id (Role id)
	 * @param body (Members to be removed from the role)
	 * @return Response
	 */
	public Response removeMemberFromRole(String id, InputStream body, EndpointProperty endPoint) {
		// Thin entry point; all parsing and persistence happen in manageMembers.
		ActionEnum op = ActionEnum.delete;
		return manageMembers(id, body, op, endPoint);
	}

	/**
	 * Add members to the specified role.
	 * 
	 * @param id (Role id)
	 * @param body (Members to be added to the role)
	 * @return Response
	 */
	public Response addMemberOfRole(String id, InputStream body, EndpointProperty endPoint) {
		ActionEnum op = ActionEnum.add;
		return manageMembers(id, body, op, endPoint);
	}
	
	/*
	 * Add bulk of members (through an input file)to the specified role.
	 */
	@SuppressWarnings("unchecked")
	public Response addBulkMembersToRole(String roleId, InputStream body, EndpointProperty endPoint) {

		// The role is checked before the body is read, so a missing role returns 404 without
		// consuming the upload.
		CMRole role = this.getRoleService().getByStoreId(roleId, endPoint);
		if (role == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(
                new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build();
		}
		BulkMembershipResponse responseList = new BulkMembershipResponse();
		
		
		// Validation, merging and response building run in that order and share responseList,
		// which collects a status for every input path.
		List<CMMember> members = validateInputs(body, responseList, endPoint);
		
		addValidUserInputsToRole(members, role, responseList, endPoint);
		
		return BulkMembershipHelper.prepareBulkResponse(responseList, m_jsonEngine);
	}
	
	@SuppressWarnings("unchecked")
	private List<CMMember> validateInputs(InputStream body, BulkMembershipResponse responseList, EndpointProperty endPoint){
		
		List<CMMember> validMembers = new ArrayList<>();
		
		try {		
			String jsonMembers = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
			// The body must deserialize to BulkMembershipObjects. A null path set yields an empty
			// member list and not an error.
			BulkMembershipObjects bulkMembershipObjects = m_jsonEngine.fromJson(
					jsonMembers, BulkMembershipObjects.class);
			    //check if input json object set is null or not
				if(bulkMembershipObjects.getObjectPaths() !=null){
				Set<String>	bulkMembershipObjectList = bulkMembershipObjects.getObjectPaths();
			
				// Because the paths arrive as a Set, a path repeated in the input is looked up
				// once.
				for(String userInput: bulkMembershipObjectList){
				// Each raw path is turned into the query string used to confirm the object exists.
				String spOfUserInpout = BulkMembershipHelper.getCMQueryToValidateObj(userInput);
								
				loadAsValidMember(responseList, validMembers, userInput, spOfUserInpout, endPoint);
				}
				}
				return validMembers;
			
		}catch(IOException ioEx){
			LOG.error(ioEx.getMessage());
            throw new AdminException(ioEx);
		}
	}
	
	private void loadAsValidMember(BulkMembershipResponse responseList, List<CMMember> validMembers, String userInput, String searchPath, EndpointProperty  endPoint){
		
		CMBaseObject cmObj = null;
		try{
			// A failed lookup marks just this input as NO_SUCH_OBJECT, so one bad path does not
			// abort the rest of the batch.
			cmObj = this.getRoleService().getByPath(searchPath, endPoint);
			BulkMembershipHelper.loadAsValidMember(responseList, validMembers, userInput,cmObj, true);
		}catch(AdminException ae){
			BulkMembershipHelper.logAsNotFoundtoResponseObject(responseList, userInput, BULK_IMPORT_NO_SUCH_OBJECT);
			
		}
		
	}

	@SuppressWarnings("unchecked")
	private void addValidUserInputsToRole(List<CMMember> members, CMRole role, BulkMembershipResponse responseList, EndpointProperty  endPoint){
		
		List<CMMember> filteredList = new ArrayList<CMMember>();
		
		
		//Filter nested members (in role/group type objects) for duplicates /looping
		filteredList  = filterLoopedObjects(members, role , responseList, filteredList, endPoint);
		
		try{
		// Merging into an existing list relies on CMMember equality. A member the role already has
		// is reported as DUPLICATE instead of being added twice.
		if(role.getMembers()!= null && (!role.getMembers().isEmpty())){
			for(CMMember member : filteredList){
				if(!role.getMembers().contains(member)){
					role.getMembers().add(member);
				}else{
					BulkMembershipHelper.flipToFailedStatus(responseList, member, BULK_IMPORT_DUPLICATE);
				}
			}
		}
		else{
			// With no current members, the filtered list becomes the whole membership with no
			// duplicate check.
			role.setMembers(filteredList);
		}
		// The whole role object is written back, unlike manageMembers, which sends only a members
		// payload.
		this.getRoleService().update(role);
		}catch(AdminException e){
			LOG.error(e.getMessage());
            throw new AdminException(e);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private List<CMMember> filterLoopedObjects(List<CMMember> members,
			CMRole role, BulkMembershipResponse responseList,
			List<CMMember> filteredList, EndpointProperty  endPoint) {
		CMRole subRole;
		CMGroup subGroup;
		for(CMMember mem : members){
			// Only roles and groups can close a cycle, so accounts pass straight through. A
			// sub-object with no members is accepted without a check unless it is the target role.
			if("role".equals(mem.getType()) || "group".equals(mem.getType())){
				// Each group or role member costs one store lookup to fetch its direct members.
				switch(mem.getType()){
				case "group" :

					subGroup = this.getCMGroupService().getByStoreId(
							mem.getId(), endPoint);
					List<CMMember> subGroupMembers = subGroup.getMembers();
					if(subGroupMembers!=null && (!subGroupMembers.isEmpty())){
					checkIfLoopingExixts(role, responseList, filteredList,
							mem, subGroupMembers);
					}else{
						filteredList.add(mem);
					}
					break;

				case "role" :

					subRole = this.getRoleService().getByStoreId(
							mem.getId(), endPoint);
					List<CMMember> subRoleMembers = subRole.getMembers();
					// A role equal to the target is forced into the check even when it has no
					// members. There the first operand of the || in checkIfLoopingExixts is
					// already true, so a null member list is never read.
					if((subRoleMembers!=null && (!subRoleMembers.isEmpty())) || role.getId().equalsIgnoreCase(mem.getId())){
					checkIfLoopingExixts(role, responseList, filteredList, mem,
							subRoleMembers);
					}else{
						filteredList.add(mem);
					}

					break;

				}
			}else{
				filteredList.add(mem);
			}
		}
		return filteredList;
	}
	
	private void checkIfLoopingExixts(CMRole role,
			BulkMembershipResponse responseList, List<CMMember> filteredList,
			CMMember mem, List<CMMember> subGroupMembers) {
		// A CMMember carrying only the target role's id is used as the probe. contains finds it
		// only if CMMember equality matches on that id.
		CMMember roleAsMember = new CMMember();
		roleAsMember.setId(role.getId());
		// Only the sub-object's direct members are inspected, one level deep. Example: adding the
		// target role R to itself gives DUPLICATE; adding group G whose members include R gives
		// OBJECTS_LOOPED; anything else is kept.
		if(role.getId().equalsIgnoreCase(mem.getId()) || subGroupMembers.contains(roleAsMember)){
			if(!role.getId().equalsIgnoreCase(mem.getId())){
			BulkMembershipHelper.flipToFailedStatus(responseList, mem, BULK_IMPORT_OBJECTS_LOOPED);
			}
			else{
				BulkMembershipHelper.flipToFailedStatus(responseList, mem, BULK_IMPORT_DUPLICATE);
			}
		}else
		{
			filteredList.add(mem);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private Response manageMembers(String id, InputStream body, ActionEnum oper, EndpointProperty endPoint) {

		// An empty JSON object is the response unless a duplicate was seen.
		String responseMsg = "{}";

	CMRole role = this.getRoleService().getByStoreId(id, endPoint);
	if (role == null) {
		// A missing role is raised as IllegalArgumentException outside the try, so it is not
		// wrapped in AdminException like the errors below.
		throw new IllegalArgumentException("Role id can't be null.");
	}
		
		try{
			String memStr = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
			JSONObject memJson = new JSONObject(memStr);
			// The role's own member list is edited in place. A role with no members starts from a
			// fresh list.
			List<CMMember> memList = (role.getMembers() == null) ? new ArrayList<CMMember>() 
							: role.getMembers() ;
			if(oper == ActionEnum.override){
				// Clearing before the three arrays are applied makes override replace the
				// membership rather than extend it.
				memList.clear();
			}
			JSONArray usersJson = memJson.optJSONArray(MemberTypeOfRole.users.getName());
			if(null != usersJson){
				// Each assignment receives the field's current value, and updateRoleMembers only
				// ever sets it to true. Once a duplicate is seen in any array, the flag stays true
				// through the later arrays.
				hasDuplicateEntries = updateRoleMembers(memList, usersJson, MemberTypeOfRole.users, oper);
			}
			JSONArray groupsJson = memJson.optJSONArray(MemberTypeOfRole.groups.getName());
			if(null != groupsJson){
				hasDuplicateEntries = updateRoleMembers(memList, groupsJson, MemberTypeOfRole.groups, oper);
			}
			JSONArray rolesJson = memJson.optJSONArray(MemberTypeOfRole.roles.getName());
			if(null != rolesJson){
				hasDuplicateEntries = updateRoleMembers(memList, rolesJson, MemberTypeOfRole.roles, oper);
			}
			//To judge if the request body has dupliacated memebers and return warning msg if true 
			String DuplicateObjectWarningMsg = AccountUtils.getDuplicateObjectWarningMsg(m_request);
			// A duplicate in the body does not fail the request. The update still runs and the
			// response carries the localized warning.
			responseMsg = hasDuplicateEntries ? DuplicateObjectWarningMsg : "{}";
			
			role.setMembers(memList);
			// Only the members array is sent, so the role's other properties are not rewritten.
			JsonObject membersToUodate = constructMembersPayload(role);
			String roldeId = role.getId();
			this.getRoleService().update(membersToUodate,roldeId);
			
		}catch (Exception e){
            throw new AdminException(e);
		}

		return Response.ok(responseMsg).build();
	}

	private JsonObject constructMembersPayload(CMRole role) throws JSONException {
		
		JsonObject membersToUpdate = new JsonObject();
		
		JsonArray membersArray = new JsonArray();
		
		List<CMMember> members = role.getMembers();
		
		for(CMMember m :  members){
			// Each member is serialized with the engine and reparsed as a JSONObject, so the
			// payload carries exactly the fields the engine emits.
			String json =  m_jsonEngine.toJson(m);
			JSONObject jsonObject = new JSONObject(json);		
			membersArray.add(jsonObject);
		}
		membersToUpdate.put("members", membersArray);
		return membersToUpdate;
	}

	private boolean updateRoleMembers(List<CMMember> memList, JSONArray memberJson, MemberTypeOfRole eMemEnum, ActionEnum oper) {

		try {
			for (int i = 0; i < memberJson.length(); i++) {

				JSONObject member = memberJson.getJSONObject(i);
				// getString throws when an entry lacks an id. The catch below turns that into an
				// AdminException and the update is skipped.
				String id = member.getString("id");

				CMMember mem = new CMMember();

				// The plural body key is mapped to the singular member type, and the search path
				// is derived from the id, so callers send ids only.
				if (eMemEnum == MemberTypeOfRole.users) {
					mem.setId(id);
					mem.setType(MemberTypeOfRole.account.getName());
					mem.setSearchPath(AdminUtil.getSearchPathFromId(id));
				} else if (eMemEnum == MemberTypeOfRole.groups) {
					mem.setId(id);
					mem.setType(MemberTypeOfRole.group.getName());
					mem.setSearchPath(AdminUtil.getSearchPathFromId(id));
				} else if (eMemEnum == MemberTypeOfRole.roles) {
					mem.setId(id);
					mem.setType(MemberTypeOfRole.role.getName());
					mem.setSearchPath(AdminUtil.getSearchPathFromId(id));
				} else {
					// manageMembers passes only users, groups or roles; any other value builds no
					// member.
					continue;
				}

				switch (oper) {
				case add:
					// Example: with memList [A] and A in the body, contains is true, so A is not
					// re-added and the duplicate flag is set.
					if (memList.isEmpty()) {
						memList.add(mem);
					} else {
						if (!memList.contains(mem)) {
							memList.add(mem);
						} else {
							hasDuplicateEntries = true;
						}
					}
					break;
				case delete:
					// Deleting a member the role does not have is ignored without any warning.
					if (!memList.isEmpty()) {
						if (memList.contains(mem)) {
							memList.remove(mem);
						}
					}
					break;
				case override:
					// There is no duplicate check here, so an id listed twice in an override body
					// is added twice.
					memList.add(mem);
					break;
				default:
					break;
				}	
			}
		} catch (Exception e) {
			LOG.error(e.getMessage());
			throw new AdminException(e);
		}
		return hasDuplicateEntries;
	}
}
