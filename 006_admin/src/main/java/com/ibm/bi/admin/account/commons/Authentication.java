/*
 * Decides whether the user behind a servlet request holds the System Administrators role. It
 * fetches that user's identity JSON over REST and scans its entries, and any I/O or parsing
 * failure counts as not an administrator.
 */
package com.ibm.bi.admin.account.commons;

import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Authentication {

	private final static Logger LOGGER = LoggerFactory.getLogger(Authentication.class);
	
	public boolean validateUserIdentityAsSysAdmin(HttpServletRequest servletRequest){
		// try-with-resources closes the client on every path, including the IOException path that
		// returns false.
		try(RESTClient client = getRESTClient(servletRequest)){
			JSONObject obj = new JSONObject(client.getResource("/bi/v1/identity", "application/json"));
			return isUserSysAdmin(obj);
		} catch (IOException e) {
			LOGGER.debug(e.getMessage(), e);
			return false;
		}
	}
	RESTClient getRESTClient(HttpServletRequest servletRequest) {
		return RESTClientFactory.getInstance().getClient(servletRequest);
	}
	// identity details json from /bi/v1/identity: a "data" array of entries
	// with "searchPath", "defaultName" and "type" (user, group or role)
	private boolean isUserSysAdmin(JSONObject obj) {
		try{
			JSONArray identityList = obj.getJSONArray("data");
			for(Object o : identityList){
				JSONObject identity = (JSONObject)o;
				if(identity!=null){
					String searchpath = identity.getString("searchPath");
					String type = identity.getString("type");
					
					if(searchpath!=null && type!=null){
						// Needs both this exact search path and type role; the first matching
						// entry ends the scan.
						if(	searchpath.equals("CAMID(\"::System Administrators\")") && type.equals("role")){
							return true;
						}
					}
				}
			}
		}catch(Exception e){
			LOGGER.debug(e.getMessage(), e);
		}
		return false;
	}
}
