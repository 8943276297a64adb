package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ContentManager;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.userprofile.exceptions.InternalErrorException;
import com.ibm.bi.userprofile.utilities.UserPreference;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User Profile Base Resource. Contains methods/attributes commonly used by its subclasses.
 */
public class BaseResource extends BIResource
{

	/** The cam namespace method header */
	protected static final String CAM_NAMESPACE_HEADER = "CAM-Namespace";

	/** The current user in CM */
	protected static final String CURRENT_USER = "~";

	/** The current session in CM */
	protected static final String CURRENT_SESSION = "~~";
	
	/** All the preferences properties */
	protected static final String[] PREFERENCES_PROPERTIES = {
		"storeID",
		"defaultName",
		"userName",
		"contentLocale",
		"email",
		"format",
		"options", //: [{name,value}]
		"productLocale",
		"timeZoneID" };

	private static final Logger LOGGER = LoggerFactory.getLogger(BaseResource.class);

	/** the soap context */
	protected SoapContext context;

	/** the Bi bus */
	protected BiBus bus;

	/**
	 * @param servletRequest the servlet request
	 * @throws Exception if anything goes wrong
	 */
	public BaseResource( HttpServletRequest servletRequest)
			throws Exception
	{
		this.httpServletRequest = servletRequest;
		this.context = new SoapContext(this.httpServletRequest);
		// The bus gets the base URL derived from the request. The two-argument constructor uses
		// "/" instead.
		this.bus = new BiBus(this.context, this.buildBaseURL());
	}


	/**
	 * @param servletRequest request info
	 * @param context Soap context
	 * @throws Exception if anything goes wrong
	 */
	public BaseResource( HttpServletRequest servletRequest, SoapContext context)
			throws Exception
	{
		this.httpServletRequest = servletRequest;
		this.context = context;
		this.bus = new BiBus(this.context, "/");
	}


	/**
	 * @param servletRequest request info
	 * @param servletResponse response info
	 * @param bus the Bi bus
	 * @param context soap context
	 * @throws Exception if anything goes wrong
	 */
	public BaseResource( HttpServletRequest servletRequest, HttpServletResponse servletResponse, BiBus bus, SoapContext context)
			throws Exception
	{
		this.httpServletRequest = servletRequest;
		// httpServletResponse is set only by this constructor. With the others, disableHttpCaching
		// does nothing.
		this.httpServletResponse = servletResponse;
		this.context = context;
		this.bus = bus;
	}

	/**
	 * Get the ID of the user.
	 * 
	 * @return The users ID
	 */
	String getCurrentUserID() throws Exception
	{
		JsonObject user = queryCMForUser( Arrays.asList("defaultName", "id") );
		String userID = user.getString("id");
		String userName = user.getString("defaultName");
		LOGGER.trace( "getCurrentUserID() user is: {} : [{}]  ", userID, userName );
		return userID;
	}

	/**
	 * Get the current user.
	 * 
	 * @return JSON Object for current user.
	 * @throws Exception
	 *             if handling the response fails or anything else goes wrong
	 */
	JsonObject queryCMForUser( List<String> props )
			throws Exception
	{
		return queryCMForUser(props, null);
	}

	/***
	 * Sets user preferences, taking into account an anonymous user.
	 * For an anonymous user the result is used as the base and the stored user preferences
	 * are merged over it. Otherwise the stored user preferences are the base, and the options
	 * and non-null values of the result are copied into it.
	 *
	 * In both cases the preferences are written to the user preferences cookie.
	 *
	 * @param result the result JsonObject from the CM query
	 * @param userPreferences the JsonObject of stored user preferences
	 * @param isAnonymous whether the user is anonymous
	 * @return the user preferences
	 * @throws IOException if parsing fails
	 */
	protected UserPreferences setUserPreferences(JsonObject result, JsonObject userPreferences, boolean isAnonymous) throws IOException {
		UserPreferences preferences;
		if ( isAnonymous ) {
			// Anonymous user: the CM result is the base and stored preferences overwrite it.
			// options is dropped first so it never reaches the cookie.
			preferences = new UserPreferences(result);
                     // remove the options so they don't end up in the cookie
			preferences.remove("options");
			// pull in the stored preferences
			preferences.putAll(userPreferences);
		} else {
			preferences = new UserPreferences(userPreferences);
			// Removing options mutates the caller's result. That keeps the raw array out of
			// copyNonNullPreferences below.
			JsonArray optionsArray = (JsonArray)result.remove("options");
			if (optionsArray != null) {
				copyOptionsBasedPreferences(optionsArray, preferences);
			}
			// Runs after the options copy, so a non-null top-level CM value wins over an option
			// with the same name.
			copyNonNullPreferences(result, preferences);
		}
		// Set after all merges, so a stored "isAnonymous" value can never override the real one.
		preferences.put("isAnonymous", isAnonymous);
		setUPCookie(preferences);
		return preferences;
	}

	/**
	 * Get the current user.
	 * 
	 * @return JSON Object for current user.
	 * @throws Exception
	 *             if handling the response fails or anything else goes wrong
	 */
	JsonObject queryCMForUser(List<String> props, JsonObject options)
			throws Exception
	{

		JsonArray result = (JsonArray) bus.contentManager.query(
				CURRENT_USER, //searchPath
				props,
				null, // sort order
				options);

		// Zero matches and several matches are both treated as a failed lookup.
		if (result != null && result.size() == 1)
		{
			return result.getObject(0);
		}
		else
		{
			throw new InternalErrorException(UserProfileMessageKeys.current_user_search_failure,
					UserProfileMessageKeys.current_user_search_failure_description);
		}
	}

	/**
	 * Update the user account.
	 * 
	 * @param props
	 *            the preferences properties and values to update.
	 * @throws Exception if anything goes wrong
	 */
	protected void updateAccount( JsonObject props) throws Exception {
		JsonObject account = new JsonObject(props);
		// Applied after copying props, so any searchPath or type in props is overwritten. The
		// update always targets the current user's account.
		account.put( "searchPath", CURRENT_USER);
		account.put( "type", "account");
		JsonArray array = new JsonArray();
		array.add( account );

		bus.contentManager.update( array, null);
	}
	
	/**
	 * Copies preferences which have existing names in CM as attributes (options) into the preferences object
	 * @param options array of attr/value pairs
	 * @param preferences the preferences object
	 */
	protected void copyOptionsBasedPreferences(JsonArray options, UserPreferences preferences) {
		for(JsonObject jsonObj : options.items(JsonObject.class)) {
			String name = jsonObj.getString("name");
			Object value = jsonObj.get("value");
			// Names unknown to UserPreference are copied with their raw CM value, unmapped.
			UserPreference pref = UserPreference.get(name);
			if(pref != null) {
				preferences.put(pref.getName(), pref.mapToUIValue(value));
			} else {
				// attr we don't know about, just assign it through (ie contentLocale, etc)
				preferences.put(name, value);
			}
		}
	}

	/**
	 * JsonObject has all fields in CM (or defaults to the contentManager's values),
	 * which are often null. This copies the contents into the preferences object, checking for non-nulls.
	 * @param from the object to copy from
	 * @param preferences the preferences object
	 */
	protected void copyNonNullPreferences(JsonObject from, UserPreferences preferences) {
		for(Map.Entry<String, Object> entry : from.entrySet()) {
			// Null CM values are skipped, so an existing stored preference is kept instead of
			// being blanked.
			if(entry.getValue() != null) {
				preferences.put(entry.getKey(), entry.getValue());
			}
		}
	}


	/**
	 * Disable the caching of many HTTP proxies and clients. This is done by setting the standard Cache-Control HTTP header.
	 */
	protected void disableHttpCaching()
	{
		if ( httpServletResponse != null )
		{
			httpServletResponse.setHeader( "Cache-Control", "no-cache, no-store");
		}
	}

	/**
	 * get content manager.
	 * 
	 * @return the content manager
	 */
	protected ContentManager getContentManager()
	{
		return bus.contentManager;
	}

	/**
	 * Cleanup the passed {@link JsonObject}. This includes removing unwanted
	 * properties.
	 * 
	 * @param object
	 *            the JSON to cleanup
	 */
	protected void cleanupBridgeObject( JsonObject object)
	{
		// A null object is accepted and ignored.
		if ( null == object)
		{
			return;
		}
		// Remove the meta data
		object.remove( "_meta");
	}
	
	/**
	 * Keep the cachecontrol values consistent and make changes in one place
	 */
	protected static CacheControl cc = new CacheControl(); 
	static { ///NOSONAR
	   cc.setNoTransform(false);
	   // 60 * 60 = 3600 seconds, one hour, for both private (max-age) and shared (s-maxage)
	   // caches.
	   cc.setMaxAge(60 * 60); //hour
	   cc.setSMaxAge(60 * 60); //hour
	}

	/**
	 * Convenience method to generate a Response.ResponseBuilder given an entity, adding a GET-specific cache-control
	 * (overriding the no-cache header) and a Vary on Cookie.
	 * Uses a shared CacheControl object for caching headers which can be adjusted here as needed
	 * @param entity the response entity
	 * @return the response builder
	 */
	protected Response.ResponseBuilder cacheableGetResponse(Object entity) {
		// Vary on Cookie because the body depends on the signed-in user, so caches must key on the
		// cookie.
		return Response.ok(entity).cacheControl(cc).header("Vary", "Cookie");
	}
}
