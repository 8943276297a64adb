/*
 * Looks up which groups and roles a content store object belongs to. getMembershipById wraps the
 * object's search path in a membership(...) expression and queries it through the SOAP bridge
 * client. formatQueryResult then sorts the returned items into a groups array and a roles array.
 * Query and JSON parse failures are rethrown as AdminException.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.utilities.AdminUtil;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MembershipService {

	private static final Logger logger = LoggerFactory.getLogger(MembershipService.class);
	
	@Context
	protected HttpServletRequest m_request;
	protected SoapBridgeClient m_soapBridgeClient;
	/**
	 * Property names fetched for each member item; filled once by the static block and shared by
	 * all instances.
	 */
	protected static final List<String> propertiesList = new ArrayList<String>();

	static {
		propertiesList.add("storeID");
		propertiesList.add("defaultName");
		propertiesList.add("searchPath");
		propertiesList.add("type");
	}


	public void setMembershipServiceRequest(SoapBridgeClient _soapBridgeClient, HttpServletRequest _request) {
		m_soapBridgeClient = _soapBridgeClient;
		m_request = _request;
	}

	public Response getMembershipById(String storeId, EndpointProperty ep) {
		JSONObject retJSON = null;
		try {
			String memberShip = "membership("+ AdminUtil.getSearchPathFromId(storeId) + ")";
			// Without a client from setMembershipServiceRequest, one is built from the request's
			// bus and kept on this instance for later calls.
			if (m_soapBridgeClient == null) {
				m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
			}
			String result = m_soapBridgeClient.queryObjectWithOptions(memberShip, propertiesList, null, null, ep);
			retJSON = formatQueryResult(result);
		} catch (Exception ex) {
			logger.error("Exception on membership query. StoreId:   " + storeId);
			throw new AdminException(ex);
		}

		// retJSON is null when the query returned no items, so the response then carries no JSON
		// object.
		return Response.ok(retJSON).build();
	}
	
	private JSONObject formatQueryResult( String memberOfString) {
		JSONArray groupsArray = new JSONArray();
		JSONArray rolesArray = new JSONArray();
		JSONObject retJSON = new JSONObject();
		try {
			JSONObject memberOfJson = new JSONObject(memberOfString);
			JSONObject queryResult = (JSONObject) memberOfJson.get("queryResult");
			JSONArray item =queryResult.getJSONArray("item");
			
			// An empty item list yields null rather than an object with empty groups and roles
			// arrays.
			if( item == null ||item.isEmpty() )
				return null;

			for (int i = 0; i < item.size(); i++) {
				JSONObject jsonObject = item.getJSONObject(i);
				
				//remove "_meta" property from json object
				jsonObject.remove("_meta");
				// Type matching ignores case, so "Group" and "group" both go to groups; items of
				// any other type are left out.
				if ("group".equalsIgnoreCase(jsonObject.getString("type"))) {
					groupsArray.add(jsonObject);
				} else if ("role".equalsIgnoreCase(jsonObject.getString("type"))) {
					rolesArray.add(jsonObject);
				}
			}
			retJSON.put("groups", groupsArray);
			retJSON.put("roles", rolesArray);
			
			return retJSON;
		} catch (JSONException ex) {
			throw new AdminException(ex);
		}
	}

}
