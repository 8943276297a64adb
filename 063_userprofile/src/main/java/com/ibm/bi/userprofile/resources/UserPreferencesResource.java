/*
 * Serves the current user's preferences over REST. GET reads the cached preferences and, only when
 * they are empty, builds them from the content manager's "~" account; it then returns them with a
 * url field and stores them with setUPCookie. PUT writes option-type preferences into the
 * account's "options" array by content manager name and copies keys in CM_PREFERENCES_KEY_SET as
 * plain account properties, all in one content manager update. It then applies the same changes to
 * the cached preferences and refreshes the cookie.
 */
package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.userprofile.utilities.UserPreference;
import com.ibm.bi.userprofile.utilities.UserPreferencesSoapContext;
import com.ibm.bi.userprofile.utilities.UserProfileUtil;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource for managing user preferences.
 */
@Api(value = "/users/~/preferences", description = "preferences")
@Path("/users/~/preferences")
public class UserPreferencesResource extends BaseResource {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserPreferencesResource.class);
	/**
	 * Holds the same object as super.context, typed as UserPreferencesSoapContext so
	 * getUserPreferences and isAnonymous can be called without casts.
	 */
	private UserPreferencesSoapContext context;

	/**
	 * Rest Resource constructor
	 * 
	 * @param servletRequest
	 */
	public UserPreferencesResource(@Context HttpServletRequest servletRequest) throws Exception {
		super(servletRequest, new UserPreferencesSoapContext(servletRequest));
		// The cast holds because the base constructor was just given a UserPreferencesSoapContext.
		this.context = (UserPreferencesSoapContext)super.context;
	}

	UserPreferencesResource(HttpServletRequest servletRequest, HttpServletResponse servletResponse, UriInfo uriInfo, BiBus bus, UserPreferencesSoapContext context) throws Exception {
		super(servletRequest, servletResponse, bus, context);
		// This constructor takes uriInfo as a parameter; createPreferencesRsp reads it to build
		// the url field.
		this.uriInfo = uriInfo;
		this.context = context;
	}

	/**
	 * Get user preferences rest handler
	 * 
	 * @return user preferences
	 * @throws Exception
	 */
	@GET
	@ApiOperation("Get preferences")
	@Produces("application/json")
	public Response getPreferences() throws Exception {
		LOGGER.trace("getPreferences start");

		UserPreferences preferences = getUserPreferences();

		if (preferences.isEmpty()) {
			// get(0) expects the account query to return at least one entry.
			JsonObject results = (JsonObject) queryAccount(Arrays.asList(PREFERENCES_PROPERTIES)).get(0);
			preferences = setUserPreferences(results, context.getUserPreferences(), context.isAnonymous());
		}
		
		Response resp = createPreferencesRsp(preferences);
		// The url key that createPreferencesRsp puts on this object is also stored in the cookie,
		// because the same object is passed to both calls.
		setUPCookie(preferences);
		
		LOGGER.trace("getPreferences end");
		return resp;
	}

	Response createPreferencesRsp(JsonObject jsonObj) throws URISyntaxException {
		StringBuilder url = new StringBuilder();

		url.append(buildBaseURL()).append("/").append(uriInfo.getPath());
		jsonObj.put("url", url.toString());
		return context.saveState(cacheableGetResponse(jsonObj)).build();
	}

	/**
	 * Updates the user preferences
	 * 
	 * @param preferences the preferences to be updated
	 * @return {Response} the http response.
	 * @throws Exception
	 */
	@PUT
	@ApiOperation("Update Preferences")
	@Consumes("application/json")
	@Produces("application/json")
	public Response updatePreferences(@ApiParam("preferences") JsonObject preferences) throws Exception {
		LOGGER.trace("Update preferences start");
		Response resp = null;
		
		JsonArray result = null;
		UserPreference preferenceInstance = null;
		// Only one query is needed. The first key that has no UserPreference entry, or is an
		// options property, loads "options" and ends the scan. If no key qualifies, result stays
		// null and updateAccount builds a new account entry.
		for (Map.Entry<String, Object> preference : preferences.entrySet()) {
			preferenceInstance = UserPreference.get(preference.getKey());
			if (preferenceInstance == null || preferenceInstance.isOptionsProperty()) {
				result = queryAccount(Arrays.asList("options"));
				break;
			}
		}

		// For an anonymous user, a failed content manager update is ignored, so the cache and
		// cookie still change. For other users the exception propagates and the cache is left as
		// it was.
		try {
			updateAccount(preferences, result);
		} catch (Exception ex) {
			if (!isAnonymous()) {
				throw ex;
			}
		}
		
		UserPreferences userPreferences = getUserPreferences();
		// A null value removes the key from the cache, mirroring how update drops that option from
		// the saved array.
		preferences.forEach((k, v) -> {
			if (v != null) {
				userPreferences.put(k, v);
			} else {
				userPreferences.remove(k);
			}
		});
		setUPCookie(userPreferences);
		
		resp = context.saveState(Response.noContent()).build();
		
		LOGGER.trace("Update preferences end");
		
		return resp;
	}
	
	protected boolean isAnonymous() {
		UserPreferences current = getUserPreferences();
		Boolean isAnonymous = current.getBoolean("isAnonymous");
		// A missing or null flag counts as not anonymous.
		return isAnonymous != null && isAnonymous;
	}

	void updateAccount(JsonObject preferences, JsonArray result) throws Exception {
		JsonObject preferencesMap = null;
		JsonArray savedOptionArrayProps;
		if (result != null && !result.isEmpty()) {
			preferencesMap = (JsonObject) result.get(0);
			savedOptionArrayProps = (JsonArray) preferencesMap.get("options");
			// A missing or empty options array is replaced by a new one attached to the map, so
			// update always has an array to change and the content manager update includes it.
			if(savedOptionArrayProps == null || savedOptionArrayProps.size() == 0) {
				savedOptionArrayProps = new JsonArray();
				preferencesMap.put("options", savedOptionArrayProps);
			}
			// assign the preferences to the bean.
			update(preferences, savedOptionArrayProps);
		} else {
			// With no queried account, a new entry of type "account" is built. Option preferences
			// are not written in this branch; only keys in CM_PREFERENCES_KEY_SET are.
			result = new JsonArray();
			preferencesMap = new JsonObject();
			result.add(preferencesMap);
			preferencesMap.put("type", "account");
		}
		preferencesMap.put("searchPath", "~");

		for (String propertyName: UserProfileUtil.CM_PREFERENCES_KEY_SET)
		{
			// containsKey is true for a key sent with a null value, so that null is copied onto
			// the account.
			if(preferences.containsKey(propertyName)){
				preferencesMap.put(propertyName, preferences.get(propertyName));
			}
		}
		
		getContentManager().update(result, null);
	}
	
	/**
	 * Update the preferences from the request to the result for persisting.
	 * @param preferences
	 * @param savedOptionArrayProps
	 */
	private void update(JsonObject preferences, JsonArray savedOptionArrayProps) {
		String preferenceUIName = null;
		String preferenceCMName = null;
		UserPreference preferenceInstance = null;
		Object value = null;
		String type = null;
		for (Map.Entry<String, Object> entry : preferences.entrySet()) {
			preferenceUIName = entry.getKey();
			value = entry.getValue();
			preferenceInstance = UserPreference.get(preferenceUIName);
			// Keys that are unknown or are not options properties are skipped here; updateAccount
			// copies those in CM_PREFERENCES_KEY_SET directly.
			if (preferenceInstance != null && preferenceInstance.isOptionsProperty()) {
				// treat multiple cases for value and for saved properties.
				// value is null - delete the saved preferences.
				if (value == null) {
					findAndRemove(savedOptionArrayProps, preferenceInstance.getCMName());
					continue;
				}
				preferenceCMName = preferenceInstance.getCMName();
				type = preferenceInstance.getOptionType();
				// The value is converted to the content manager's form before storing. The option
				// type is used only if a new entry has to be created.
				value = preferenceInstance.mapToCMValue(value);
		
				// if prop does not exist add it else modify it.
				addOrModify(savedOptionArrayProps, preferenceCMName, value, type);
			}
		}
	}

	private void addOrModify(JsonArray savedOptionArrayProps, String preferenceCMName, Object value, String type) {
		// An existing entry with the same name gets only its value replaced; its stored type is
		// kept.
		if (!foundAndModified(savedOptionArrayProps, preferenceCMName, value)) {
			JsonObject newPreference = new JsonObject();
			newPreference.put("name", preferenceCMName);
			newPreference.put("value", value);
			newPreference.put("type", type);
			savedOptionArrayProps.add(newPreference);
		}
	}

	private boolean foundAndModified(JsonArray savedOptionArrayProps, String preferenceCMName, Object value) {
		for (Object jsonObj : savedOptionArrayProps) {
			JsonObject preference = (JsonObject)jsonObj;
			if(preference.get("name").equals(preferenceCMName)) {
				preference.put("value", value);					
				return true;
			}
		}
		return false;
	}
	
	private void findAndRemove(JsonArray savedOptionArrayProps, String preferenceCMName) {
		for (int index = 0; index < savedOptionArrayProps.size(); index++) {
			JsonObject option = (JsonObject) savedOptionArrayProps.get(index);
			// Only the first entry with a matching name is removed. The break also stops the loop
			// before the shifted indices after remove are used.
			if (option.getString("name").equals(preferenceCMName)) {
				savedOptionArrayProps.remove(index);
				break;
			}
		}
	}

	JsonArray queryAccount(List<String> propertyList) throws Exception {
		return (JsonArray)getContentManager().query("~", propertyList, null, null);
	}
}
