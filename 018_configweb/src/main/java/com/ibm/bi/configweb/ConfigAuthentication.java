/*
 * Decides what the current user may read or write in a configuration JSON object, using user data
 * fetched from the BI REST service with the caller's servlet request. Sys-admin status,
 * capabilities, identity and display name are each fetched by a separate GET on a RESTClient built
 * from that request. The filter and check methods combine this data with an AccessDefinition's
 * per-key rules. Read filtering removes keys in place, while the write checks throw a FORBIDDEN
 * ConfigException at the first blocked key. No state is kept between calls.
 */
package com.ibm.bi.configweb;

import com.ibm.bi.config.acl.AccessDefinition;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.configweb.utils.ConfigException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigAuthentication {
	
	private static final Logger LOG = LoggerFactory.getLogger(ConfigAuthentication.class);
	
	private static final String CAPABILITIES_URL = "/bi/v1/users/~/capabilities";
	
	
	final static String CAMPATH_LEAD1 = "CAMID(\"";
	final static String CAMPATH_LEAD2 = "CAMID('";
	final static String CAMPATH_END1 = "\")";
	final static String CAMPATH_END2 = "')";

	
	public boolean validateUserIdentityAsSysAdmin(HttpServletRequest servletRequest) {
		boolean isSysAdmin = false;
		// Boolean.getBoolean reads a JVM system property; when it is "true", every caller counts
		// as sys admin and no REST call is made.
		if (Boolean.getBoolean("ignore-user-identity")) {
			LOG.debug("user identity check is ignored due to the system setting.");
			return true;
		} else {
			JsonObject obj = getMyAdminRole(servletRequest);
			// A failed lookup yields null and leaves isSysAdmin false, so an error denies admin
			// rights rather than granting them.
			if (obj != null)
				isSysAdmin = isUserSysAdmin(obj);
		}
		LOG.debug("validating user as sys admin? " + isSysAdmin);
		return isSysAdmin;
	}
	
	/**
	 * get property from the JSON object about whether the current user is a system admin
	 */
	protected boolean isUserSysAdmin(JsonObject obj) {
		return obj.getBoolean("isSystemAdmin");
	}
	
	protected JsonObject getMyAdminRole(HttpServletRequest servletRequest) {
		JsonObject jsonResult = null;
		String queryURL = ConfigurationUtils.buildMeURL();
		// Try-with-resources closes the client; only IOException is caught here, so runtime
		// exceptions propagate to the caller.
		try (RESTClient client = RESTClientFactory.getInstance().getClient(servletRequest)) {
			jsonResult = client.getResource(queryURL, "application/json");
		} catch (IOException e) {
			LOG.error("Error occurred when query " + queryURL, e);
		}
		return jsonResult;
	}
	
	
	public String getUserName(HttpServletRequest servletRequest) {
        // Falls back to "unknown" when the lookup fails or returns null; any exception is only
        // logged at debug level.
        String userName = "unknown";
        try(RESTClient client = RESTClientFactory.getInstance().getClient(servletRequest)) {
            JsonObject obj = client.getResource("/bi/v1/users/~", "application/json");
            if (obj != null)
                userName = obj.getString("defaultName");
        } catch (Exception e) {
            LOG.debug("Failed to get current user info.", e);
        }
        return userName;
    }


	public void checkAndFilterResult(JsonObject jsonObj,
			AccessDefinition aclDefInst, HttpServletRequest servletRequest){
			HashSet<String> capabilities = null;
			Boolean isSA = null;
			// The keys are copied so that removing entries from jsonObj inside the loop does not
			// alter the set being iterated.
			Set<String> keySet = new HashSet<String>(jsonObj.keySet());
			for(String key : keySet) {
				if (aclDefInst.shouldCheckReadAccess(key)) {
					String acl = aclDefInst.getReadAccess(key);
					LOG.debug("key, {} needs to check for read access.", key);

					// Capabilities and sys-admin status are fetched lazily, at most once per call,
					// and only when some key's ACL needs them; null means not fetched yet.
					if (aclDefInst.requireUCapCheck(key, acl) && (capabilities == null)) {
						capabilities = getUserCapabilities(servletRequest);
					}

					if (aclDefInst.requireSA(key, acl) && (isSA == null)) {
						isSA = Boolean.valueOf(validateUserIdentityAsSysAdmin(servletRequest));
					}

					// If sys-admin status was never fetched, false is passed; capabilities can
					// still be null when no key needed a capability check.
					if(aclDefInst.blockRead(key, isSA != null ? isSA.booleanValue() : false, capabilities)) {
						LOG.debug("key, {} is blocked to read.", key);
						jsonObj.remove(key);
					}
				}
			}
	}

	protected HashSet<String> getUserCapabilities(HttpServletRequest servletRequest) {
		JsonObject obj = getCurrentUserUC(servletRequest, CAPABILITIES_URL);
		// Unchecked cast of the "userCapabilities" list; copying it into a HashSet collapses
		// duplicate names.
		List<String> caps = (List<String>) obj.get("userCapabilities");
		return new HashSet(caps);
	}

	private JsonObject getCurrentUserUC(HttpServletRequest servletRequest, String baseUrl) {
		JsonObject result = null;
		try(RESTClient rest = getRESTClient(servletRequest)) {
			result = rest.getResource(baseUrl, "application/json");
		} catch(Exception e) {
			// Unlike the identity and name lookups, failures are rethrown wrapped, so a needed
			// capability check aborts the whole filter or write check instead of assuming no
			// capabilities.
			throw new RuntimeException(e);
		}
		return result;
	}

	private RESTClient getRESTClient(HttpServletRequest servletRequest) {
		return RESTClientFactory.getInstance().getClient(servletRequest);
	}

	public void checkAndFilterNoRead(JSONObject jsonObj,
			AccessDefinition aclDefInst){
		if (aclDefInst.getReadAccessKeys().isEmpty()) {
			// There is no NOREAD key.
			return;
		}
		
		// Only entries nested under "global" are filtered; top-level keys are left untouched.
		JSONObject keysUnderGlobal = (JSONObject) jsonObj.get("global");
		if (keysUnderGlobal == null) {
			// There is not even a global object.
			return;
		}
		Set<String> keySet = keysUnderGlobal.keySet();
		
		if (keySet == null) {
			return;
		}
		// The kept entries go into a new object that replaces "global" only if something was
		// dropped, so the original nested object is never mutated.
		JSONObject filteredKeys = new JSONObject();
		
		boolean bKeyRemoved = false;
		for (String key : keySet) {
			if (aclDefInst.noRead(key)){
				bKeyRemoved = true;
				LOG.debug("key {} is removed from response.", key);
			} else {
				filteredKeys.put(key, keysUnderGlobal.get(key));
			}
		}
		
		if (bKeyRemoved) {
			jsonObj.replace("global", filteredKeys);
		}
	}

	/**
	 * Check there are keys marked noWrite.
	 * 
	 * @param jsonObj
	 * @param aclDefInst
	 * @throws ConfigException
	 */
	public void checkForNoWrite(JsonObject jsonObj, AccessDefinition aclDefInst) throws ConfigException{

        LOG.debug("Check for NOWRITE access.");
        Set<String> keySet = jsonObj.keySet();
        // The first key marked no-write aborts the whole update, so nothing is partly accepted.
        for (String key : keySet) {
            // It's not true boolean check the access is NOWRITE. User could decide to not to give write access for some roles.
            if (aclDefInst.noWrite(key, aclDefInst.getWriteAccess(key))) {

                String errorMsg = "The key '" + key + "' is not allowed to update.";
                throw new ConfigException(Response.Status.FORBIDDEN, errorMsg);
            }
        }
	}

	/**
	 * Check whether the current user has access in write.
	 * 
	 * @param jsonObj
	 * @param aclDefInst
	 * @param servletRequest
	 * @throws ConfigException
	 */
	public void checkForWriteAccess(JsonObject jsonObj, AccessDefinition aclDefInst,
										   HttpServletRequest servletRequest) throws ConfigException{
			LOG.debug("Check for write access based on ACL definition.");
			// Fetched eagerly, once per call, because keys without write rules also depend on it.
			boolean isCurrentUserSA = validateUserIdentityAsSysAdmin(servletRequest);
			HashSet<String> capabilities = null;

			Set<String> keySet = jsonObj.keySet();
			for(String key : keySet) {
				boolean bBlocked = false;
				if (aclDefInst.shouldCheckWriteAccess(key)) {
					LOG.debug("key, {} needs to check for write access.", key);
					
					if (aclDefInst.requireUCapCheck(key, aclDefInst.getWriteAccess(key)) && (capabilities == null)) {
						capabilities = getUserCapabilities(servletRequest);
					}
					
					if (aclDefInst.blockWrite(key, isCurrentUserSA, capabilities)) {
						bBlocked = true;
					}
				} else { // should update is false
					// Keys with no write rule are writable only by sys admins; a non-admin sending
					// such a key gets FORBIDDEN.
					if (!isCurrentUserSA) {
						// key-values blocked to write by default policy should not be updated
						bBlocked = true;
					}
				}
				
				if (bBlocked) {
					String errorMsg = "The key '" + key + "' is not allowed to update.";
					throw new ConfigException(Response.Status.FORBIDDEN, errorMsg);
				}
			}
		}

	public boolean authenticatedInNS(HttpServletRequest servletRequest, String nsid) {
		JsonObject identity = getCurrentUserIdentity(servletRequest);

		if (identity == null) {
			return false;
		}

		if (identity.isEmpty()) {
			return false;
		}
		// Expects a "data" array of entries with "type" and "searchPath"; only entries of type
		// "namespace" are compared against nsid.
		JsonArray data = (JsonArray) identity.get("data");
		for (int i=0; i<data.size(); i++) {
			JsonObject item = (JsonObject) data.get(i);
			String type = item.getString("type");
			if (type.equals("namespace")) {
				String id = getIdFromCAMIDSearchPath(item.getString("searchPath"));
				// An unparsable search path gives a null id, which equals returns false for, so
				// the loop moves on.
				if (nsid.equals(id)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static String getIdFromCAMIDSearchPath(String searchPath) {
		String id = null;
		LOG.debug("parsing CAMID from CAMID searchPath, {}", searchPath);
		// Example: CAMID("ns1") has length 12; the lead is 7 characters and the end 2, so
		// substring(7, 10) gives ns1. Single quotes work the same way, while mixed quotes such as
		// CAMID("ns1') match neither form and return null.
		if (searchPath.startsWith(CAMPATH_LEAD1) && searchPath.endsWith(CAMPATH_END1)) {
			id = searchPath.substring(CAMPATH_LEAD1.length(), searchPath.length() - CAMPATH_END1.length());
		} else if (searchPath.startsWith(CAMPATH_LEAD2) && searchPath.endsWith(CAMPATH_END2)) {
			id = searchPath.substring(CAMPATH_LEAD2.length(), searchPath.length() - CAMPATH_END2.length());
		}
		return id;
	}

	protected JsonObject getCurrentUserIdentity(HttpServletRequest servletRequest) {
		JsonObject result = null;
		try(RESTClient client = getRESTClient(servletRequest);) {
			result = client.getResource("/bi/v1/users/~/identity", "application/json");
		} catch (Exception e) {
			// On failure null is returned, which authenticatedInNS treats as not authenticated.
			LOG.debug("Failed to get current user info.", e);
		}
		return result;
	}
}
