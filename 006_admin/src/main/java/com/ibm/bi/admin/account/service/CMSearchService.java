/*
 * Searches the content store for accounts, roles, namespace folders or groups and returns the hits
 * as a JSON list. search picks the object kind from the query option's type, asks the matching
 * typed search service for hits, and wraps them in RetListData before serialising them with the
 * injected JsonEngine. Each service getter builds a new SoapBridgeClient from the BiBus tied to
 * the current request, so the getters only work while request is populated.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.cmservice.CMAccountService;
import com.ibm.bi.admin.account.cmservice.CMFolderService;
import com.ibm.bi.admin.account.cmservice.CMGroupService;
import com.ibm.bi.admin.account.cmservice.CMRoleService;
import com.ibm.bi.admin.account.cmservice.CMSearchable;
import com.ibm.bi.admin.account.model.CMAccount;
import com.ibm.bi.admin.account.model.CMFolder;
import com.ibm.bi.admin.account.model.CMGroup;
import com.ibm.bi.admin.account.model.CMObjectType;
import com.ibm.bi.admin.account.model.CMRole;
import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.response.RetListData;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

public class CMSearchService {
	/**
	 * Injected per request by JAX-RS; every service getter reads the BiBus from it.
	 */
	@Context protected HttpServletRequest request;
	@Context protected HttpServletResponse response;
	@Inject protected JsonEngine jsonEngine;
	
	/**
	 * Any failure while building the client or service is rethrown as AdminException, so callers
	 * see one exception type; the other three getters follow the same pattern.
	 */
	protected CMSearchable<CMAccount> getAccountService() throws AdminException {
		CMAccountService accountService = null;
		try {
			SoapBridgeClient client = new SoapBridgeClient(BiBusUtils.getBiBus(request));
			accountService = new CMAccountService(client);
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return accountService;
	}
	
	protected CMSearchable<CMGroup> getCMGroupService() throws AdminException {
		CMGroupService cmGroupService = null;
		try {
			SoapBridgeClient client = new SoapBridgeClient(BiBusUtils.getBiBus(request));
			cmGroupService = new CMGroupService(client);
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return cmGroupService;
	}
	
	protected CMSearchable<CMRole> getRoleService(){
		CMRoleService roleService = null;
		try {
			SoapBridgeClient client = new SoapBridgeClient(BiBusUtils.getBiBus(request));
			roleService = new CMRoleService(client);
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return roleService;
	}
	
	protected CMSearchable<CMFolder> getFolderService(){
		CMFolderService folderService = null;
		try {
			SoapBridgeClient client = new SoapBridgeClient(BiBusUtils.getBiBus(request));
			folderService = new CMFolderService(client);
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return folderService;
	}

	
	/**
	 * Search objects from CMS by search option
	 * 
	 * @param option how to search the CMS content
	 * @param ep endpoint which should be used to do query
	 * @return JSON representation of result 
	 * @group MethodImplementation
	 */
	public Response search(CMQueryOption option, EndpointProperty ep) {
		Response.ResponseBuilder builder = null;
		List<Object> hitItems = new ArrayList<Object>();
		// valueOf matches enum constant names, so a type of "group" becomes GROUP; a type with no
		// matching constant throws IllegalArgumentException out of this method, and a null type
		// throws NullPointerException.
		switch(CMObjectType.valueOf(option.getType().toUpperCase())){
			case ACCOUNT:
			// ACCOUNT and USER fall through to the same account search, so both return CMAccount
			// hits.
			case USER:
				List<CMAccount> accounts = getAccountService().searchEX(option.getPid(), option.getFilter(), option.getFields(), option.getMaxHitsResults(), ep);
				hitItems.addAll(accounts);
				break;
			case ROLE:
				List<CMRole> roles = getRoleService().searchEX(option.getPid(), option.getFilter(), option.getFields(), option.getMaxHitsResults(), ep);
				hitItems.addAll(roles);
				break;
			case NAMESPACEFOLDER:
				List<CMFolder> folders = getFolderService().searchEX(option.getPid(), option.getFilter(), option.getFields(), option.getMaxHitsResults(), ep);
				hitItems.addAll(folders);
				break;
			case GROUP:
				List<CMGroup> groups = getCMGroupService().searchEX(option.getPid(), option.getFilter(), option.getFields(), option.getMaxHitsResults(), ep);
				hitItems.addAll(groups);
				break;
			// Any other object type leaves hitItems empty, which still yields a 200 response with
			// an empty list.
			default:
				break;
		}
		
		// Holding the hits as Object lets any of the four model lists fill the same response
		// wrapper.
		RetListData<Object> retData = new RetListData<Object>(hitItems);
		builder = Response.ok(jsonEngine.toJson(retData));
		return builder.build();		
	}

}
