package com.ibm.bi.admin.resources.account;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.admin.resources.account.utils.LicenseUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.SoapException;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;

/**
 * Shared logic for account resources: reads capabilities, computes a license level and rewrites
 * capability policies for one security object, named by its store id. Every CM call carries the
 * caller's endpoint.
 */
public class BaseAccountResource extends BaseResource {
  // -----------------------------------------------------------------------------
  // The instance variables and constants.
  // -----------------------------------------------------------------------------
  static final protected String TYPE = "type";
	
  static private final String ID = "id";
	
  static private final String DENY = "deny";
	
  static private final String GRANT = "grant";
	
  static private final String ACCESS = "access";
	
  static private final String ACCESS_RIGHTS = "accessRights";
	
  static private final String META = "_meta";
	
  static private final String SET_POLICY = "setPolicy";
	
  static private final String EXECUTE = "execute";
	
  static private final String NAME = "name";
	
  static private final String PERMISSIONS = "permissions";
	
  static protected final String SEARCH_PATH = "searchPath";
	
  static private final String SECURITY_OBJECT = "securityObject";
	
  static protected final String OBJECTS = "objects";
	
  static final private String POLICIES = "policies";
	
  static private final String DEFAULT_NAME = "defaultName";
	
  /**
   * The three CAMID paths are compared with String.equals, so they must match CM's spelling
   * exactly.
   */
  static private final String EVERYONE_SEARCHPATH = "CAMID(\"::Everyone\")";

  static private final String ALLAUTHENTTICATEDUSERS_SEARCHPATH = "CAMID(\"::All Authenticated Users\")";  

  
  static private final String ANONYMOUS_USER_SEARCHPATH = "CAMID(\"::Anonymous\")";	
	
  /**
   * The resource contructor.
   *
   */
  public BaseAccountResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
    super(servletRequest, jaxrsRequest);
  }

  // =============================================================================================================
  public BaseAccountResource() {
    super();
  }
  // ========================================================================================================
  /**
   * This method is called to get capabilities of a groups.
	 * @param storeId Store id of the object (User/Group/Role) object.
   * @return JSON object with capabilities of the object.
	 * @throws Exception
   */
  public JsonObject getCapabilities(String storeId, String objType, EndpointProperty endPoint) throws Exception {
		// Resolved first, so an unknown id or a type other than objType fails with 400 before all
		// capabilities are fetched.
		String searchPath = getSearchPath(storeId, objType, endPoint);
		JsonObject result = getAllCapabilities("policies,id,defaultName,userCapability,parent.userCapability", endPoint);
		// Only policies attached directly to this security object are reported; group membership
		// is not expanded here, unlike getLicenseLevel.
		JsonArray filteredCapabilities = filterCapabilities((JsonArray)result.get(OBJECTS), searchPath);
		result.put(OBJECTS, filteredCapabilities);

		return result;
  }

  // ========================================================================
	/**
   * This method is used to get all the capabilities defined in the CM.
   * @param fields Fields to return in the CM Query.
	 * @return The return JSON object from the CM Query.
   * @throws Exception 
	 */
	public JsonObject getAllCapabilities(String fields, EndpointProperty endPoint) throws Exception  {
		FieldsQueryParam fieldsQueryParam = //
			new FieldsQueryParam(fields, null, false);

		// Selects every capability below /capability at any depth, not only direct children.
		return cm.query("/capability/descendant::*", fieldsQueryParam, false, true, endPoint);
	}

	// ========================================================================
  /**
   * This method is called to get license level of a group.
	 * @param storeId Store id of the object (User/Group/Role) object.
   * @return JSON object with the license level and granted capabilities of the object.
	 * @throws Exception
   */
  public JsonObject getLicenseLevel(String storeId, String objType, EndpointProperty endPoint) throws Exception {

		String secObjSearchPath = getSearchPath(storeId, objType, endPoint);
		JsonObject result = getAllCapabilities("policies,id,defaultName,userCapability,parent.userCapability", endPoint);
		JsonArray capabilities = (JsonArray) result.get(OBJECTS);
		// Unlike getCapabilities, this counts capabilities reached through groups and Everyone or
		// All Authenticated Users.
		JsonArray grantedCapabilities =  getGrantedCapabilities(capabilities, secObjSearchPath, endPoint);
		
		JsonObject licenseLevel = LicenseUtils.calculateLicenseLevel(grantedCapabilities);
		licenseLevel.put("capabilities", grantedCapabilities);
		
		JsonArray licenseLevelArray = new JsonArray();
		// Wrapped in a one-element array so the response keeps the 'objects' array shape of a CM
		// query result.
		licenseLevelArray.add(licenseLevel);
		result.put(OBJECTS, licenseLevelArray);

		return result;
  }

  	// ========================================================================
	// Collect the capabilities granted to the security object, either directly
	// or through a group it belongs to.
	//
	// A capability whose execute permission is denied to the security object
	// (or one of its groups) is skipped.
  	// ========================================================================
	private JsonArray getGrantedCapabilities(JsonArray capabilities, String secObjSearchPath, EndpointProperty endPoint) throws Exception {
		JsonArray grantedCapabilities = new JsonArray();

		for (Object capObj : capabilities) {
		  JsonObject capability =  (JsonObject) capObj;

			// A capability returned without policies cannot be evaluated, so the whole request
			// fails with 403 rather than giving a level from partial data.
			JsonArray policies = (JsonArray) capability.get(POLICIES);
			if (policies == null) {
			  throw new HttpException(403, new Message(MessageKeys.CANNOT_COMPUTE_LICENSE_LEVEL, capability.get(DEFAULT_NAME)));
			}

			// Both sets are rebuilt for each capability, so a grant on one capability never leaks
			// into another.
			HashSet<String> grantedSecObjects = new HashSet<String>();   // Granted list of Security Objects for a capabilities
			HashSet<String> deniedSecObjects = new HashSet<String>();	// Denied list of Security Objects for a capabilities
			
			for (Object policyObj : policies) {
			  JsonObject policy =  (JsonObject) policyObj;
			  JsonArray permissions = (JsonArray) policy.get(PERMISSIONS);
			  // Assumes every policy has a permissions array.
			  for (Object permissionObj : permissions) {
		    JsonObject permission = (JsonObject) permissionObj;
				String permissionType = (String) permission.get(NAME);
				collectSecurityObject(grantedSecObjects, deniedSecObjects, policy, permission, permissionType);
			  }
			}

			// isDenied
			boolean isDenied = isDescendant(secObjSearchPath, deniedSecObjects, endPoint);
			// Deny is checked first and wins: a security object both granted and denied, directly
			// or through groups, does not get the capability.
			if (isDenied) {
				continue;
			}
			
			// isGranted
			boolean isGranted = isDescendant(secObjSearchPath, grantedSecObjects, endPoint);
			if (isGranted) {
				//remove the policies and _meta from the original JSON object, we don't need them in the returned value
				capability.remove(POLICIES);
				// This changes the capability object inside the CM result; callers replace the
				// result's objects array afterwards.
				capability.remove(META);
				grantedCapabilities.add(capability);
			}
		} // next capability

		return grantedCapabilities;
	}
	
	// ========================================================================
	private static void collectSecurityObject(HashSet<String> grantedSecObjects, HashSet<String> deniedSecObjects,
			                             JsonObject policy, JsonObject permission, String permissionType) {

		// Only the execute permission decides grant or deny; setPolicy and other permissions, and
		// access values other than grant or deny, are ignored.
		if (permissionType.equals(EXECUTE)) {

		  // This permission will describe if capability is granted or denied to the group

		  String secObjectSearchPath = (String) policy.getObject(SECURITY_OBJECT).get(SEARCH_PATH);
			 String access = (String) permission.get(ACCESS);
		
			if (access.equals(GRANT)) {
				grantedSecObjects.add(secObjectSearchPath);
			} else if (access.equals(DENY)) {
				deniedSecObjects.add(secObjectSearchPath);
			}
		}
	}
	
	// =======================================================================================
	private boolean isDescendant(String searchPath, HashSet<String> secObjects, EndpointProperty endPoint) throws Exception {

		// An empty set matches nothing, and skipping it avoids both a CM round trip and an
		// expandMembers() call with no paths.
		if (secObjects.isEmpty()) {
			return false;
		}
		
		// The anonymous user belongs to Everyone but not to All Authenticated Users.
		boolean isAnonymousUser = searchPath.equals(ANONYMOUS_USER_SEARCHPATH);
		
		// Grant
		if (secObjects.contains(searchPath) ||
		    secObjects.contains(EVERYONE_SEARCHPATH) ||    // Everyone also matches the anonymous user, All Authenticated Users does not
		    !isAnonymousUser && secObjects.contains(ALLAUTHENTTICATEDUSERS_SEARCHPATH)) {
			// Direct hits are answered without expanding group membership in CM.
			return true;
		}
		
		// Expand the security objects
		JsonObject result = getDescendants(secObjects, endPoint);
		
		// Check to see if descendant
		return descendantsContainSecurityObject(result, searchPath, isAnonymousUser);
	}
	
	
	// =======================================================================================
	private static boolean descendantsContainSecurityObject(JsonObject result, String searchPath, boolean isAnonymousUser) {
		JsonArray expandedMembers = (JsonArray) result.get(OBJECTS);
		for (Object memberObj : expandedMembers) {
		  JsonObject member = (JsonObject) memberObj;
			// Assumes every expanded member carries a searchPath.
			String ancestorSearchPath = (String)member.get(SEARCH_PATH);
			if (searchPath.equals(ancestorSearchPath) ||	
			    ancestorSearchPath.equals(EVERYONE_SEARCHPATH) || // Everyone also matches the anonymous user, All Authenticated Users does not
			    !isAnonymousUser && ancestorSearchPath.equals(ALLAUTHENTTICATEDUSERS_SEARCHPATH)) 
			{
				return true;
      }
		}
		
		return false;
	}

	// ===================================
	private JsonObject getDescendants(HashSet<String> secObjects, EndpointProperty endPoint) throws Exception {
		// Query form: expandMembers(path1|path2,"includeGroups") returning the searchPath of each member
		StringBuilder queryParam1 = new StringBuilder();
		
		// HashSet order is unspecified, so path order in the query varies; this does not matter
		// for a membership test. Example: {A, B} becomes A|B.
		for (String secObject : secObjects) {
			if (queryParam1.length() > 0) {
				queryParam1.append("|");
			}
			queryParam1.append(secObject);
		}
		
		FieldsQueryParam fieldsQueryParam = 
		  new FieldsQueryParam(SEARCH_PATH, null, false);
		
		// For paths A and B the query is expandMembers(A|B,"includeGroups").
		String cmQuery = "expandMembers(" + queryParam1.toString() + ",\"includeGroups\")"; 
		return cm.query(cmQuery, fieldsQueryParam, false, true, endPoint);

	}
  // ====================================================================
	/**
   * This method is called to filter the capabilities based on the security object.
	 * <p>
	 * For each capability this method replaces the accessRights with the policy permissions for the security object.
	 * Capabilities without a policy for the security object get empty accessRights.
	 * <p>
	 * Note: The accessRights is definition for the capability. Policy defines the permission for a security object on
	 * the capability. A security object may have different permission on a capability.
	 */
  private static JsonArray filterCapabilities(JsonArray capabilities, String secObjSearchPath) {
    JsonArray objCapabilities = new JsonArray();
    for (Object capObj : capabilities) {
      JsonObject capability =  (JsonObject) capObj;

      JsonArray policies = (JsonArray) capability.get(POLICIES);
      // Here missing policies are not an error, unlike getGrantedCapabilities; the capability is
      // returned without an accessRights replacement.
      if (policies == null) {
      	// No policies returned; keep the capability as it is.
      	capability.remove(POLICIES);
  			capability.remove(META);
  			objCapabilities.add(capability);
      	continue;
      }

      boolean permissionsAdded = false;
      for (Object policyObj : policies) {
        JsonObject policy =  (JsonObject) policyObj;
        String searchPath = (String) policy.getObject(SECURITY_OBJECT).get(SEARCH_PATH);
        // Only the first policy for the security object is used.
        if (searchPath.equals(secObjSearchPath)) {  // get the policy for the security object
          JsonArray permissions = (JsonArray) policy.get(PERMISSIONS);
          addObjectPermissions(capability, permissions);
          permissionsAdded = true;
          break;	
        }

      }
      // Every returned capability has accessRights set, even when no policy names the security
      // object.
      if(! permissionsAdded) {
      	// In case of data inconsistency add empty allowed permissions
      	capability.put(ACCESS_RIGHTS, new JsonArray());
      }
      capability.remove(POLICIES);
      capability.remove(META);
      objCapabilities.add(capability);
    }

    return objCapabilities;
  }

  // ===============================================================
  private static void addObjectPermissions(JsonObject capability, JsonArray permissions) {
  
		// Keep only the execute and setPolicy permissions.
	    JsonArray retPermissions = new JsonArray();
	    for (Object permissionObj : permissions) {
	      JsonObject permission = (JsonObject) permissionObj;
			String permissionType = (String)permission.get(NAME);
			
			if (permissionType.equals(EXECUTE) || permissionType.equals(SET_POLICY))
				retPermissions.add(permission);
		}

    	// Replaces the capability's own accessRights definition with the security object's
    	// filtered permissions.
    	capability.put(ACCESS_RIGHTS, retPermissions);
  }
  // ========================================================================================
  /**
   * This method is called to get search path of a object from CM.
   * @param storeid Store ID of object.
   * @throws Exception 
   */
  public String getSearchPath(String storeid, String objType, EndpointProperty endPoint) throws Exception {
		// Queried with the fourth argument false, unlike the capability queries.
		String path = PathBuilder.fromId(storeid);
		FieldsQueryParam fields = new FieldsQueryParam(SEARCH_PATH, null);
		JsonObject result = cm.query(path, fields,  false, false, endPoint);
		JsonArray objects = (JsonArray) result.get(OBJECTS);

		// An empty result, a missing type or a type other than objType all end in the same 400
		// below, so a user id cannot be used where a group is expected.
		try { // gets all exceptions

  		JsonObject object = (JsonObject) objects.get(0);
  		if(object.get(TYPE).equals(objType)) {
  			return (String)object.get(SEARCH_PATH);
  		}
		} catch (Exception e) {
			// would throw, and we want to throw our own.
		}
		
		throw new HttpException(HttpURLConnection.HTTP_BAD_REQUEST, new Message(MessageKeys.INVALID_OBJECT_ID, storeid));
  }
  
  // ========================================================================
  /**
   * This method is used to update the capabilities.
   *
	 * @param capabilityUpdates JSON Array with list of capabilities to update.
	 * @throws Exception
   */
  public void updateCapabilities(String storeID, String objType, JsonArray capabilityUpdates, EndpointProperty endPoint) throws Exception {
	  	// 1. Get the capabilities
	    JsonObject allCapabilities = getAllCapabilities("id,searchPath,type,policies,version", endPoint);
		// 'version' is requested so it goes back with the update; a stale version surfaces as
		// cmVersionMismatch below.
		JsonArray capabilities =  (JsonArray) allCapabilities.get(OBJECTS);
		
		String secObjSearchPath = getSearchPath(storeID, objType, endPoint);
		
		// 2. Create list of new capabilities
		HashMap<String, JsonArray> newCapabilityMap = new HashMap<String, JsonArray>();
	  	for (Object item: capabilityUpdates) {
	  		JsonObject newCapability = (JsonObject) item;
	  		// For duplicate ids the last entry wins. Ids matching no capability in CM produce no
	  		// update.
	  		newCapabilityMap.put((String)newCapability.get(ID), (JsonArray) newCapability.get(ACCESS_RIGHTS));
	  	}

	  	// 3. Prepare new capabilities
	  	JsonArray objectUpdates = new JsonArray();
	  	for (Object item: capabilities) {
	  	  JsonObject capability = (JsonObject) item;
			String capabilityId = (String)capability.get(ID);
			JsonArray newCapAccessRights = newCapabilityMap.get(capabilityId);

			if(newCapAccessRights != null) {
				// Check if the entry has a policy for the security object
				JsonArray policies = (JsonArray)capability.get(POLICIES);
				// Thrown before cm.update, so one unreadable capability aborts the whole batch and
				// nothing is written.
				if(policies == null) { // access denied
					throw new HttpException(HttpURLConnection.HTTP_FORBIDDEN, new Message(MessageKeys.ACCESS_DENIED));
				}
				
				// Try to update permissions, if it fails, need to add it
				if(!updateObjectPermissions(secObjSearchPath, newCapAccessRights, policies)) {
					// New entry must be added
					addObjectPermission(objType, secObjSearchPath, newCapAccessRights, policies);
				}
				// replace the id with the search path built from it for the update
				String id = (String)capability.remove(ID);
				// The id is swapped for a searchPath so CM can locate the object. The full
				// capability, with the policies of other security objects, is sent back, keeping
				// those policies.
				capability.put(SEARCH_PATH, PathBuilder.fromId(id));
				objectUpdates.add(capability);
			}
	  	}
	  	
		// 4. Update the objects
		try {
		  // All changed capabilities go out in one call; if no ids matched, an empty array is
		  // sent.
		  cm.update(objectUpdates, endPoint);
		} catch (SoapException e) {
		  // Workaround - convert to user friendly error
		  if ("cmVersionMismatch".equals(e.getErrorCode()))
			  throw new HttpException(HttpURLConnection.HTTP_BAD_REQUEST, new Message(MessageKeys.CM_VERSION_MISMATCH));
		  // Other SOAP errors are rethrown unchanged.
		  throw e;
		}
	}
  
	// =============================================================
	private static void addObjectPermission(String objType, String secObjSearchPath, JsonArray newCapAccessRights, JsonArray policies) {
	  // The new policy holds only the supplied access rights; the security object's type comes
	  // from objType.
	  JsonObject policy = new JsonObject();
  	policy.put(PERMISSIONS, newCapAccessRights);

  	JsonObject securityObject = new JsonObject();
  	securityObject.put(SEARCH_PATH, secObjSearchPath);
  	securityObject.put(TYPE, objType);
  	policy.put(SECURITY_OBJECT, securityObject);
  	policies.add(policy);
	}

	// =============================================================
	// Update the permission for the secObjectSearchPath
	//
	// returns true if it updated an existing policy, otherwise false.
	// =============================================================
	private static boolean updateObjectPermissions(String secObjectSearchPath, JsonArray newCapAccessRights, JsonArray policies) {
		// Only the first policy naming the security object is replaced.
		boolean hasPolicyForSecObject = false;
		for (Object item : policies) {
		  JsonObject policy = (JsonObject) item;
			String searchPath = (String)policy.getObject(SECURITY_OBJECT).get(SEARCH_PATH);
			if(searchPath.equals(secObjectSearchPath)) {
				policy.put(PERMISSIONS, newCapAccessRights);
				hasPolicyForSecObject = true;
				break;
			}
		}
		
		return hasPolicyForSecObject;
	}
}
