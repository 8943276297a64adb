/*
 * Loads the current session's identity list, capabilities and tenant ID with one content manager
 * query on "~~", taking the first returned object. Role and capability checks are then answered
 * from these cached values without further queries. Each check is a linear scan that returns at
 * the first match.
 */
package com.ibm.bi.admin.core.utils;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

public class Identity {
	/**
	 * Compared against the "id" of each identity entry. isSysAdmin matches only this constant,
	 * while isSysOrTenantAdmin also accepts TENANTADMIN_ID.
	 */
	private static final String SYSADMIN_ID = "xOjpTeXN0ZW0gQWRtaW5pc3RyYXRvcnM_";
	private static final String TENANTADMIN_ID = "xOjpUZW5hbnQgQWRtaW5pc3RyYXRvcnM_";
	private static final String CAN_USE_USERS_GROUPS_AND_ROLES_CAPABILITY = "canUseUsersGroupsAndRolesTool";
	
	private JsonArray identity;
	private JsonArray capabilities;
	private String tenantID;
	
	public Identity(ContentManager cm, EndpointProperty endPoint) throws Exception {
		JsonObject results = cm.query("~~", new JsonArray(new Object[]{"identity", "tenantID", "userCapabilities"}), null, false, endPoint);
		JsonObject session = results.getArray("objects").getObject(0);
		
		identity = session.getArray("identity");
		capabilities = session.getArray("userCapabilities");
		tenantID = session.getString("tenantID");
		
	}

	public boolean isSysAdmin() {
		for (Object item : identity) {
			if (SYSADMIN_ID.equals(((JsonObject) item).getString("id"))) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isSysOrTenantAdmin() {
		for (Object item : identity) {
			if (SYSADMIN_ID.equals(((JsonObject) item).getString("id")) 
					|| TENANTADMIN_ID.equals(((JsonObject) item).getString("id"))) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Capabilities are matched as plain strings, unlike identity entries, which are objects
	 * carrying an "id".
	 */
	public boolean hasCanUseUsersGroupsAndRolesToolCapbility() {
		for (Object item : capabilities) {
			if (CAN_USE_USERS_GROUPS_AND_ROLES_CAPABILITY.equals(item)) {
				return true;
			}
		}
		
		return false;
	}
	
	public String getTenantID() {
		return this.tenantID;
	}
}
