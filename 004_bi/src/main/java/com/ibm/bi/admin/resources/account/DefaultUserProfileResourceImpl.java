/*
 * Reads and writes the one default user profile account at a fixed content-manager search path. A
 * read queries that path with the field list from UserPreferences, takes the first returned object
 * and converts it for the UI. A write converts the posted JSON for the content manager, stamps it
 * with the search path and type "account", and sends it as a one-element update array. Both public
 * methods catch every exception, log only its message and answer with a server error, and every
 * response is passed through biBus.getContext().saveState before it is built.
 */
package com.ibm.bi.admin.resources.account;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.resources.shared.utils.UserPreferences;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultUserProfileResourceImpl {
  private static final Logger logger = LoggerFactory.getLogger(DefaultUserProfileResourceImpl.class);
	
  /**
   * Selects the account named 'User Profile' under /configuration. It is used both as the query
   * target and as the searchPath of the update.
   */
  private static final String DEFAULT_USER_PROFILE_SEARCHPATH = "/configuration/account[@name='User Profile']";
	
  private static final String SEARCH_PATH = "searchPath";
	// ===============================
  public DefaultUserProfileResourceImpl() {
    super();
  }

  // ===========================================================================================
	public Response getDefaultUserProfile(BiBus biBus, ContentManager cm, EndpointProperty endPoint) {
    // Stays null when nothing is found, which makes the success response a 200 with a null entity.
    JsonObject result = null;
    try {
		  result = getDefaultUserPrefTemplateFromCM(cm, endPoint);
	  } catch (Exception e) {
	    logger.error(e.getMessage());
	    return biBus.getContext().saveState(Response.serverError()).build();
		}
    return biBus.getContext().saveState(Response.ok(result)).build();
  }

	// ========================================================================================
	public Response updateDefaultUserProfile(BiBus biBus, ContentManager cm, JsonObject data, EndpointProperty endPoint) {
	  try {
	    cm.update(prepareAccountTemplateUpdateData(data), endPoint);
		} catch (Exception e) {
	    logger.error(e.getMessage());
	    return biBus.getContext().saveState(Response.serverError()).build();
		}
    return biBus.getContext().saveState(Response.noContent()).build();
	}

	// ========================================================================================
	private JsonObject getDefaultUserPrefTemplateFromCM(ContentManager cm, EndpointProperty endPoint) throws Exception  {
	
		// Query the default user profile account
		JsonObject defaultUserPrefQueryResult = cm.query(DEFAULT_USER_PROFILE_SEARCHPATH, UserPreferences.getUserPreferences(), null, false, endPoint);

		// Covers a null or empty query result and a missing or empty objects array. In each of
		// these cases the method falls through and returns null.
		if (defaultUserPrefQueryResult != null && !defaultUserPrefQueryResult.isEmpty()) {
		  JsonArray defaultUserPrefArray = (JsonArray) defaultUserPrefQueryResult.get(BaseAccountResource.OBJECTS);
			if (defaultUserPrefArray != null && !defaultUserPrefArray.isEmpty()) {
				// Only the first returned object is converted; any further objects are ignored.
				return UserPreferences.toJSONForUI((JsonObject)defaultUserPrefArray.get(0));
			}
		}
		
		return null;
	}
	
	// ==================================================================
	private JsonArray prepareAccountTemplateUpdateData(JsonObject data) throws Exception {
	    JsonArray items = new JsonArray();
    JsonObject jsonForCM = UserPreferences.toJsonforCM(data);
	    // Set after conversion, so the update always targets the fixed profile path with type
	    // "account", whatever the converted object held under these keys.
	    jsonForCM.put(SEARCH_PATH, DEFAULT_USER_PROFILE_SEARCHPATH);
	    jsonForCM.put(BaseAccountResource.TYPE, "account");
    // The update call takes an array, so the single object is wrapped.
    items.add(jsonForCM);
	    return items;
	}
}
