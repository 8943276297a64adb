/*
 * Exposes REST operations over groups held in a content store. Request bodies are turned into
 * CMGroup and CMMember objects, and changes are written back through a CMGroupService that runs on
 * a SoapBridgeClient. Most handlers first fetch the group by store ID and return 404 when it is
 * missing; the simple membership calls return 204 instead. Membership additions check whether a
 * subgroup directly contains the target group before accepting it. The bulk path validates each
 * submitted path on its own and records a per-item outcome in a BulkMembershipResponse. The
 * request must be injected or set before any service is built, because the bus client is derived
 * from it.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.cmservice.CMAccountService;
import com.ibm.bi.admin.account.cmservice.CMClientService;
import com.ibm.bi.admin.account.cmservice.CMGroupService;
import com.ibm.bi.admin.account.commons.BulkMembershipHelper;
import com.ibm.bi.admin.account.model.BulkMembershipObjects;
import com.ibm.bi.admin.account.model.BulkMembershipResponse;
import com.ibm.bi.admin.account.model.CMAccount;
import com.ibm.bi.admin.account.model.CMBaseObject;
import com.ibm.bi.admin.account.model.CMGroup;
import com.ibm.bi.admin.account.model.CMGroupMember;
import com.ibm.bi.admin.account.model.CMMember;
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
import java.io.UnsupportedEncodingException;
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
 * This class implements {@code ResourceService} for the resource {@code CMGroup}. This class
 * contains methods corresponding to the various REST APIs applicable to CMGroup.
 */
public class CMGroupWebService implements ResourceService {

  private static final AdminLogger logger = AdminLoggerFactory.getLogger(CMGroupWebService.class);

  @Context
  protected HttpServletRequest m_request;
  
  @Context
  protected HttpServletResponse response;

  @Inject
  protected JsonEngine m_jsonEngine;
  /**
   * Passed to each CMGroupService that getCMGroupService builds; it stays null unless
   * setNamespacePath was called.
   */
  private String namespacePath;
  
  /**
   * Created lazily by getCMGroupService and then reused; getAccountService and getGroupService
   * ignore it and build their own client.
   */
  protected SoapBridgeClient m_soapBridgeClient;

  /**
   * Failure codes attached to individual bulk items: the path could not be resolved, the member is
   * already present or is the group itself, or the candidate already contains the group.
   */
  private static final String BULK_IMPORT_NO_SUCH_OBJECT = "NO_SUCH_OBJECT";
  private static final String BULK_IMPORT_DUPLICATE = "DUPLICATE";
  private static final String BULK_IMPORT_OBJECTS_LOOPED = "OBJECTS_LOOPED";

  /**
   * This method sets the values of soapBridgeClient and HttpServletRequest into the CMGroupWebService class.
   *
   * @param soapBridgeClient SoapBridgeClient which is used for Norbevia Services.
   * @param request HttpServletRequest.
   */
  public void setCMGroupServiceRequest(SoapBridgeClient soapBridgeClient, HttpServletRequest request) {
    this.m_soapBridgeClient = soapBridgeClient;
    m_request = request;
    // Falls back to the default engine when no injection has taken place, so the serializing
    // handlers still have an engine.
    if(m_jsonEngine == null){
      m_jsonEngine = JsonEngineFactory.getDefaultEngine();
    }
  }

  /**
   * Gets the instance of CMClientService for CMGroup.
   *
   * @return instance of CMGroupService for CMGroup.
   * @throws AdminException when any exception occurs while creating an instance of CMGroupService.
   */
  protected CMClientService<CMGroup> getCMGroupService() throws AdminException {
    CMGroupService cmGroupService = null;
    try {
      // The client is built from the request's bus only once; each later call gets a new service
      // object that shares this client.
      if (null == m_soapBridgeClient) {
        this.m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
      }
      cmGroupService = new CMGroupService(this.m_soapBridgeClient);
      cmGroupService.setNamespace(namespacePath);
      return cmGroupService;

    } catch (Exception e) {
      // Any failure, including the bus lookup, reaches the caller as an AdminException.
      throw new AdminException(e);
    }
  }

  @Override
  public Response listAll(final CMQueryOption option, EndpointProperty endpointProperty) {
   
    List<CMGroup> groups = null ;
    // Paging and ordering come straight from the query option; the resulting list is wrapped the
    // same way queryById wraps its single result, so both responses have one shape.
    groups = getCMGroupService().listCertainInstances(option.getPid(), option.getObjectsFrom(),
        option.getObjectsNumber(), option.getOrderBy(), endpointProperty);
    RetListData<CMGroup> retData =new RetListData<CMGroup>(groups);
    return Response.ok(m_jsonEngine.toJson(retData)).build();
  }

  @Override
  public Response queryById (final String id, EndpointProperty ep){
	  // Holds the single result, so the response uses the same list envelope as listAll.
	  List<CMGroup> groups = new ArrayList<CMGroup> ();  
    CMGroup group =  getCMGroupService().getByStoreId(id, ep);
    if (group == null){
    	return Response.status(Response.Status.NOT_FOUND).entity(
    			new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build(); 
    }
    // Only the first owner's searchPath is resolved to a display name; an empty or absent owner
    // array gets the localized "none" default name instead.
    if(group.getOwner() != null && group.getOwner().size() != 0) {
      try {
        String  url = group.getOwner().getJSONObject(0).optString("searchPath");
        group.setOwnerString(Utils.getOwnerDefaultName(m_request, url));
      } catch (JSONException e) {
       // A malformed owner entry fails the whole request rather than returning the group without
       // an owner.
       throw new AdminException(e);
      }     
    }else {
      group.setOwnerString(Utils.getOwnerDefaultNameAsNone(m_request));
    }
    groups.add(group);
    RetListData<CMGroup> retData =new RetListData<CMGroup>(groups);
    return Response.ok(m_jsonEngine.toJson(retData)).build();
  }
  
  
  @Override
  public Response update(final String id, final InputStream body, final EndpointProperty ep,final UserCapabilities capabilities) {
    String groupJson = null;
    try {
      groupJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
      // The stored group is read before parsing, so a missing ID returns 404 without the body ever
      // being interpreted.
      CMGroup preGroup =  getCMGroupService().getByStoreId(id, ep);
      if (preGroup == null){
          return Response.status(Response.Status.NOT_FOUND).entity(
        			new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build(); 
       }
      
      // The raw body text is passed through the stored group before deserializing, so values
      // already stored are carried into the JSON that gets parsed.
      groupJson = preGroup.holdDefaultValueInCM(groupJson);		//keep the values already stored in CM.
      CMGroup group = m_jsonEngine.fromJson(groupJson, CMGroup.class);
      // The path ID wins over any ID in the body, so the body cannot redirect the update to
      // another group.
      group.setId(id);
      getCMGroupService().update(group);
      return Response.ok(m_jsonEngine.toJson(group)).build();
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }
  
  @Override
  public Response delete(final String id, EndpointProperty ep) {
	  // The existence check exists only to return 404; the delete itself needs nothing but the ID,
	  // so a bare CMGroup is sent.
	  CMGroup preGroup =  getCMGroupService().getByStoreId(id, ep);  
	  if (preGroup == null){
	      return Response.status(Response.Status.NOT_FOUND).entity(
	    			new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build();  
	   }
    CMGroup group = new CMGroup();
    group.setId(id);
    
    getCMGroupService().delete(group);
    // An empty JSON object is returned so clients always receive a JSON body.
    return Response.ok("{}").build();
  }
  

  
  @Override
  public Response create(final InputStream body, final String contextPath, EndpointProperty ep, UserCapabilities capabilities){
    // Paths in the Norbevia namespace are created here; any other path is forwarded through
    // ProxyHelper as a "group" object.
    if (ProxyHelper.isNorbeviaNameSpace(contextPath)) {
       return createGroup(body, contextPath);
    }else {
       return ProxyHelper.createObject(body, contextPath, "group", m_request);
    }
  }
  
  /**
   * Parsing and storing sit in separate try blocks. A bad body fails as a plain wrapped
   * IOException, while store errors are examined further.
   */
  public Response createGroup(final InputStream body, final String contextPath) {
    String groupJson = null;
    Response.ResponseBuilder builder = null;
    CMGroup group = null;
    try {
      groupJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
      group =  m_jsonEngine.fromJson(groupJson, CMGroup.class);
    } catch (IOException e) {
      throw new AdminException(e);
    }
    try {
      String retVal = getCMGroupService().add(group, contextPath);
      JsonObject jsonresponse = JsonObject.parseString(retVal, false);
      // The Location header is read from _meta.links.self.url of the JSON the store returns for
      // the new object.
      builder = Response.ok(retVal).header("location", jsonresponse.getObject("_meta").getObject("links").getObject("self").get("url"));
     
    } catch (Exception e) {
      // A SOAP fault whose code is cmDuplicateName, compared case-insensitively, becomes the
      // localized duplicate-name error; any other cause is wrapped as is.
      if(e.getCause() instanceof SoapException && ((SoapException)e.getCause()).getErrorCode().equalsIgnoreCase("cmDuplicateName")){
        throw new AdminException(AccountMessageKeys.DUPLICATED_NAME_ERROR);
      }else{
        throw new AdminException(e);
      }
    }
    return builder.build();
  }

  public String getNamespacePath() {
    return namespacePath;
  }

  public void setNamespacePath(String namespacePath) {
    this.namespacePath = namespacePath;
  }
  
  public Response getMembersInGroup(final String groupId, EndpointProperty ep){
	  // Asks the store to expand each member's reference with exactly these properties, which the
	  // loop below copies into the response.
	  Map queryOptions = Utils.buildQUeryOptionsWithRefProps("members", 
			  new String [] {"defaultName", "storeID", "searchPath", "ancestors", "userName"});
	  CMGroup group = getCMGroupService().getByStoreIdUsingRefProps(groupId, ep, queryOptions);
	  CMGroupMember members = new CMGroupMember();
	  // Starts false so the response carries the flag even when every member resolves.
	  Boolean unavailableMembersExist = false;
	  members.setUnavailableMembersExist(unavailableMembersExist);
	  if (group != null && group.getMembers() != null){
		  Iterator<CMMember> iterMember = group.getMembers().iterator();
		  while (iterMember.hasNext()){
			  CMMember member = iterMember.next();
		      String id = member.getId();
		      // Members without an ID are skipped silently and do not set the flag.
		      if(id == null ){
		        continue;
		      }
			  String defaultName = member.getDefaultName();
			  String searchPath  = member.getSearchPath();
			  JSONArray ancestors = member.getAncestors();
		      // Members of a type other than account or group are left out of both lists. A null
		      // defaultName marks a member that could not be resolved: it is dropped and the flag
		      // is raised.
		      if (member.getType().equalsIgnoreCase("account")){
	            CMAccount account =new CMAccount();
	            account.setId(id);
	            account.setType("account");
	            account.setObjectClass("account");
	            if(defaultName == null){
                unavailableMembersExist = activateUnavailableMembersFlag(members, unavailableMembersExist);
	              continue;
	            }
	            account.setSearchPath(searchPath);
	            account.setDefaultName(defaultName);
	            account.setAncestors(ancestors);
	            account.setUserName(member.getUserName());
	            members.getUsers().add(account);
		      } else if (member.getType().equalsIgnoreCase("group")){
            CMGroup cmGroup = new CMGroup();
            cmGroup.setId(id);
            cmGroup.setType("group");
            cmGroup.setObjectClass("group");
            if(defaultName == null){
              unavailableMembersExist = activateUnavailableMembersFlag(members, unavailableMembersExist);
              continue;
            }
            cmGroup.setSearchPath(searchPath);
            cmGroup.setDefaultName(defaultName);
            cmGroup.setAncestors(ancestors);
            members.getGroups().add(cmGroup);   
		      }    
		  }
	  }
	  return Response.ok(m_jsonEngine.toJson(members)).build();
  }

  /**
   * The Boolean is passed by value, so the updated value is returned for the caller to reassign.
   * The setter runs only on the first false-to-true change.
   */
  private Boolean activateUnavailableMembersFlag(CMGroupMember members,
      Boolean unavailableMembersExist) {
    if(!unavailableMembersExist){
      unavailableMembersExist = true;
      members.setUnavailableMembersExist(true);
    }
    return unavailableMembersExist;
  }
  
  public Response addBulkMembersToGroup(String id, InputStream body, EndpointProperty ep) {
    CMGroup group =  getCMGroupService().getByStoreId(id, ep);
    if (group == null){
      return Response.status(Response.Status.NOT_FOUND).entity(
          new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build();
    }
    
    BulkMembershipResponse responseList = new BulkMembershipResponse(); 
    // Validation and merging share responseList. Items that fail lookup are recorded during
    // validation, and the merge step can later flip valid items to DUPLICATE or OBJECTS_LOOPED.
    List<CMMember> members = validateInputs(body, responseList, ep);
    addValidUserInputsToGroup(members, group, responseList, ep);
    return BulkMembershipHelper.prepareBulkResponse(responseList,m_jsonEngine);
    
  }


  /**
   * Unlike the other lookups, a missing group here yields 204 No Content rather than 404.
   */
  public Response addMembersToGroup(String id, InputStream body, EndpointProperty ep) {
    String responseMsg = "{}";
	CMGroup group = getCMGroupService().getByStoreId(id, ep);
    Response.ResponseBuilder builder = null;
    if (group == null ){
      builder = Response.noContent();
      return builder.build();
    }
    try {
      List<CMMember> members = calculateCMMembers(body);
      //check the found members, if any of them is group, to check if the 
      // sub group membership has loop. 
      for( CMMember mem : members){
        // For each incoming group member, the subgroup's direct members are searched for this
        // group. For example, adding G2 to G1 fails when G2 already lists G1. The check goes only
        // one level deep, and the thrown error is wrapped again by the catch below.
        if(mem.getType() == "group"){
          CMGroup subGroup =  getCMGroupService().getByStoreId(mem.getId(), ep);
             if (subGroup == null){
               return Response.status(Response.Status.NOT_FOUND).entity(
                   new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build();
             }
             if ( subGroup.getMembers() != null && subGroup.getMembers().size()>0){
               CMMember groupAsMember = new CMMember();
               groupAsMember.setId(group.getId());
               // The lookup relies on CMMember equality while only the ID is set on the probe.
               if( subGroup.getMembers().contains(groupAsMember)){
                 throw new AdminException(AccountMessageKeys.GROUPS_LOOPED);
               }
             }
        }
      }
	  // exclude members which are already members of the group and warn about them
	  if(group.getMembers() != null && group.getMembers().size() > 0){
		  for( CMMember member : members){
			  if(!group.getMembers().contains(member)){
				  group.getMembers().add(member);
			  }
			  else{
				  responseMsg = AccountUtils.getDuplicateObjectWarningMsg(m_request);
			  }
		  }
	  }
	  else {
       group.setMembers(members);
     }
     // Only the members array is sent to the back end rather than the whole group, so other stored
     // fields are not rewritten.
     JsonObject membersToUodate = constructMembersPayload(group);
	 String roldeId = group.getId();
	  // only the members are sent to the back end
	  getCMGroupService().update(membersToUodate, roldeId);
      builder = Response.ok(responseMsg);
    } catch (Exception e) {
      throw new AdminException(e);
    }
    return builder.build();
  }
  
  /**
   * Each member is serialized with the JSON engine and re-parsed into a JSONObject, so the payload
   * matches the engine's own member format.
   */
  private JsonObject constructMembersPayload(CMGroup group) throws JSONException {
	JsonObject membersToUpdate = new JsonObject();
	JsonArray membersArray = new JsonArray();
	List<CMMember> members = group.getMembers();
	for (CMMember m: members){
		String json = m_jsonEngine.toJson(m);
		JSONObject jsonObject = new JSONObject(json);
		membersArray.add(jsonObject);
	}
	membersToUpdate.put("members", membersArray);
	return membersToUpdate;
  }

  /**
   * Replaces the membership wholesale. A body with no users and no groups produces an empty list,
   * which clears the group.
   */
  public Response updateMembersInGroup(String id, InputStream body, EndpointProperty ep) {
    CMGroup group =  getCMGroupService().getByStoreId(id, ep);
    Response.ResponseBuilder builder = null;
    if (group == null ){
      builder = Response.noContent();
      return builder.build();
    }
    try {
      List<CMMember> members = calculateCMMembers(body);
      group.setMembers(members);
      getCMGroupService().update(group);     
      builder = Response.ok("{}");
    } catch (IOException e) {
      throw new AdminException(e);
    }
    return builder.build();
  }
  
  public Response removeMembersFromGroup(String id, InputStream body, EndpointProperty ep){
    CMGroup group =  getCMGroupService().getByStoreId(id, ep);
    Response.ResponseBuilder builder = null;
    if (group == null ){
      builder = Response.noContent();
      return builder.build();
    }
    try {
      List<CMMember> members = calculateCMMembers(body);
      if( group.getMembers() != null ){
        // removeAll matches by CMMember equality; members named in the body that are not in the
        // group are ignored.
        group.getMembers().removeAll(members);
      }
      getCMGroupService().update(group);
      builder = Response.ok("{}");
    } catch (IOException e) {
      throw new AdminException(e);
    }
    return builder.build();
  }
  
  /**
   * Builds a fresh client from the request each time and sets no namespace, unlike
   * getCMGroupService.
   */
  protected CMClientService<CMAccount> getAccountService() throws AdminException {
    CMAccountService accountService = null;
    try {
      SoapBridgeClient client = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
      accountService = new CMAccountService(client);
      return accountService;
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Used by the bulk path. It has its own client and no namespace, so lookups here are not scoped
   * by namespacePath.
   */
  protected CMClientService<CMGroup> getGroupService() throws AdminException {
    CMGroupService groupService = null;
    try {
      SoapBridgeClient client = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
      groupService = new CMGroupService(client);
      return groupService;
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }
  
  /**
   * Only each entry's ID is read; the type comes from the list it appears in, and the search path
   * is derived from the ID. For example, {"users":[{"id":"a"}],"groups":[{"id":"b"}]} yields an
   * account member for a followed by a group member for b.
   */
  public List<CMMember> calculateCMMembers(InputStream body) throws UnsupportedEncodingException, IOException {
    String jsonMembers = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
    logger.debug("calculateCMMembers enter : "+jsonMembers);
    CMGroupMember groupMembers =  m_jsonEngine.fromJson(jsonMembers, CMGroupMember.class);
    List<CMMember> members = new ArrayList<CMMember>();
    // Either list may be absent; if both are absent, an empty list is returned.
    if (groupMembers.getUsers() != null) {
      List <CMAccount> users = groupMembers.getUsers();
      for( CMAccount account : users) {
        String id = account.getId();
        CMMember member = new CMMember();
        member.setId(id);
        member.setType("account");
        member.setSearchPath(AdminUtil.getSearchPathFromId(id));
        members.add(member);
      }
    }
    if (groupMembers.getGroups() != null) {
      List <CMGroup> groups = groupMembers.getGroups();
      for( CMGroup group : groups) {
        String id = group.getId();
        CMMember member = new CMMember();
        member.setId(id);
        member.setType("group");
        member.setSearchPath(AdminUtil.getSearchPathFromId(id));
        members.add(member);
      }
    }
    return members;
  }

  private List<CMMember> validateInputs(InputStream body, BulkMembershipResponse responseList, EndpointProperty ep) {
    List<CMMember> validMembers = new ArrayList<CMMember>();
    try {
      String jsonMembers = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
      BulkMembershipObjects bulkMembershipObjects = m_jsonEngine.fromJson(jsonMembers,BulkMembershipObjects.class);
      // The paths arrive as a Set, so repeated paths in the body are handled once. A body without
      // objectPaths yields no members and no per-item results.
      if (bulkMembershipObjects.getObjectPaths() != null) {
        Set<String> bulkMembershipObjectList = bulkMembershipObjects.getObjectPaths();
        for(String userInput : bulkMembershipObjectList){
          // Each user-supplied path is converted into a store query before lookup, and the
          // original input is kept so results are reported against what the client sent.
          String spOfUserInpout = BulkMembershipHelper.getCMQueryToValidateObj(userInput);
          loadAsValidMember(responseList, validMembers, userInput, spOfUserInpout, ep);
        }   
      }
      return validMembers;
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      throw new AdminException(e);
    }
  }
  
  private void loadAsValidMember(BulkMembershipResponse responseList, List<CMMember> validMembers,
      String userInput, String searchPath, EndpointProperty ep) {
    CMBaseObject cmObj = null;
    //exception means object not found or any other issue.
    try {
      // Any AdminException from the lookup is treated as not found. The item is recorded as
      // NO_SUCH_OBJECT and processing continues with the next path.
      cmObj = (CMBaseObject) getGroupService().getByPath(searchPath, ep);
      BulkMembershipHelper.loadAsValidMember(responseList, validMembers, userInput, cmObj,false);
    } catch (AdminException e) {
      BulkMembershipHelper.logAsNotFoundtoResponseObject(responseList, userInput, BULK_IMPORT_NO_SUCH_OBJECT);
      logger.error(e.getMessage(), e);
    }
  }


private void addValidUserInputsToGroup(List<CMMember> members, CMGroup group,
    BulkMembershipResponse responseList, EndpointProperty ep) {
  List<CMMember> filteredList = new ArrayList<CMMember>();
  // Loop filtering runs before the merge, so looped candidates never reach the duplicate check or
  // the stored group.
  filteredList = filterLoopedObjects(members, group, responseList,
      filteredList, ep);
  try {
    // With no existing members the filtered list is stored as is; otherwise each candidate already
    // present is skipped and flipped to DUPLICATE.
    if(null == group.getMembers() || group.getMembers().isEmpty() ){
      group.setMembers(filteredList);
    }
    else {
      for(CMMember member : filteredList ){
        if(!group.getMembers().contains(member)){
          group.getMembers().add(member);
        }
        else{
          BulkMembershipHelper.flipToFailedStatus(responseList,member,BULK_IMPORT_DUPLICATE);
        }
      }
    }
    // The whole group is written back, even when every candidate was filtered out.
    getCMGroupService().update(group);
  } catch (AdminException e) {
    logger.error(e.getMessage());
    throw new AdminException(e);
  }
}


/**
 * Accounts and member-less groups pass straight through; only groups that have members need the
 * containment check.
 */
private List<CMMember> filterLoopedObjects(List<CMMember> members,
    CMGroup group, BulkMembershipResponse responseList,
    List<CMMember> filteredList, EndpointProperty endPoint) {
  for(CMMember mem : members) {
    if ("group".equals(mem.getType())) {
      CMGroup subGroup = getGroupService().getByStoreId(mem.getId(), endPoint);
      List<CMMember> subGroupMembers = subGroup.getMembers();
      if(subGroupMembers ==null || subGroupMembers.isEmpty()) {//if no members for the found group, add to the list
        filteredList.add(mem);
      }
      else{// if found group has members, check if it has looping
        checkIfLoopingExixts(group, responseList, filteredList, mem,
            subGroupMembers);
      }
    }
    else {
      filteredList.add(mem);
    }
  }
  return filteredList;
}


/**
 * Compares by a probe member carrying only the target group's ID. If the candidate contains the
 * target and is a different group, for example G2 listing G1 while adding to G1, it fails as
 * OBJECTS_LOOPED. If the candidate's ID equals the target's, ignoring case, it fails as DUPLICATE.
 * Otherwise it is accepted.
 */
private void checkIfLoopingExixts(CMGroup group,
    BulkMembershipResponse responseList, List<CMMember> filteredList,
    CMMember mem, List<CMMember> subGroupMembers) {
  CMMember roleAsMember = new CMMember();
  roleAsMember.setId(group.getId());
  if(subGroupMembers.contains(roleAsMember)){
    if(!group.getId().equalsIgnoreCase(mem.getId())){
      BulkMembershipHelper.flipToFailedStatus(responseList,mem,BULK_IMPORT_OBJECTS_LOOPED);
    }
    else{
      BulkMembershipHelper.flipToFailedStatus(responseList,mem,BULK_IMPORT_DUPLICATE);
    }
  }
  else{
    filteredList.add(mem);
  }
}
  
}
