package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreIdProvider{
	private HttpServletRequest request;
	private static final Logger logger = LoggerFactory.getLogger(StoreIdProvider.class);
	/**
	 * constructor of StoreIdProvider
	 * @param request the current request, used to obtain the BiBus
	 */
	public StoreIdProvider(HttpServletRequest request){
		this.request = request;
	}
	
	/**
	 * get the store id of a user by uid
	 * @param userUid - marked as sign of a user uniquely，can not empty. "EXAMPLEUID0000000001" is an example.
	 * @return the store id, or null if not exactly one match is found
	 */
	public String getUserStoreId(String userUid){
		logger.debug("getUserStoreId method enter : "+userUid);
		String storeId = null;
		try {
			BiBus biBus = BiBusUtils.getBiBus(request);
			// Only storeID is requested. The store id is read back from the result's "id" key.
			List<?> retData = biBus.contentManager.query(genUserSearchPath(userUid), new JsonArray(new Object[]{"storeID"}), null, null);
			// No match or more than one match returns null, the same as a query failure that is
			// logged below.
			if (retData != null && retData.size() == 1) {
				storeId = (String) ((JsonObject) retData.get(0)).get("id");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return storeId;
	}
	
	/**
	 * get the store id of a group by cn
	 * @param groupCName - marked as name of a group uniquely, can not empty. "system_admin" is an example.
	 * @return the store id, or null if not exactly one match is found
	 */
	public String getGroupStoreId(String groupCName){
		String storeId = null;
		try {
			BiBus biBus = BiBusUtils.getBiBus(request);
			List<?> retData = biBus.contentManager.query(genGroupSearchPath(groupCName), new JsonArray(new Object[]{"storeID"}), null, null);
			if (retData != null && retData.size() == 1) {
				storeId = (String) ((JsonObject) retData.get(0)).get("id");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return storeId;
	}
	
	// 'CAMID("NorbeviaEx:u:uid=EXAMPLEUID0000000001")' is the format of a search path
	private String genUserSearchPath(String userUid ){
		// The uid is appended as given inside a fixed namespace prefix, so the caller must pass
		// the bare uid value.
		StringBuffer searchPath = new StringBuffer();
		searchPath.append("CAMID(\"").append("NorbeviaEx").append(":u:uid=").append(userUid).append("\")");
		
		return searchPath.toString();
	}
	
	// 'CAMID("NorbeviaEx:g:cn=system_admin")' is the format of a search path
	private String genGroupSearchPath(String groupCName){
		StringBuffer searchPath = new StringBuffer();
		// The group name is appended as given, in the same form as the user path but with g:cn= in
		// place of u:uid=.
		searchPath.append("CAMID(\"").append("NorbeviaEx").append(":g:cn=").append(groupCName).append("\")");
		
		return searchPath.toString();
	}
}
