package com.ibm.bi.search.rest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.search.util.BIService;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes operations to get the currently logged in user's capabilities
 * and preferences.
 */
public class UserProfile extends RESTBase {
    
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    private JsonObject userPrefs;
    
    /**
     * Creates an instance of the UserProfile Java API
     */
    public UserProfile(RESTClient client)
    {
        super(client);
    }
    
    /**
     * Returns the list of capabilities for the currently logged in user
     * 
     * @return the list of user capabilities
     */
    public JsonArray getUserCapabilities()
    {
        JsonObject capabilitiesMap = getResource(BIService.getPath("users/~/capabilities"));
        
        // Only the userCapabilities array of the response is returned, or null if that key is
        // absent.
        return capabilitiesMap.getArray("userCapabilities");
    }
    
    /**
     * Returns the id of the currently logged in user.
     * 
     * @return the id of the currently logged in user.
     */
    public String getUserID()
    {
        // The cast expects a string or null. Any other JSON type under "id" throws
        // ClassCastException; the same applies to the locale getters.
        return (String) getUserPreferences().get("id");
    }
    
    /**
     * Returns the product locale of the currently logged in user.
     * 
     * @return the product locale of the currently logged in user.
     */
    public String getProductLocale()
    {
        return (String) getUserPreferences().get("productLocale");
    }
    
    /**
     * Returns the content locale of the currently logged in user.
     * 
     * @return the content locale of the currently logged in user.
     */
    public String getContentLocale()
    {
        return (String) getUserPreferences().get("contentLocale");
    }
    
    /**
     * Preferences are fetched once per instance and then reused by getUserID and the locale
     * getters. If the response is null, the next call fetches it again.
     */
    protected JsonObject getUserPreferences() {
        if(userPrefs == null) {
            userPrefs = getResource(BIService.getPath("users/~/preferences"));
            LOG.trace("User Preferences from users/~/preferences: {}", userPrefs);
        }
        
        return userPrefs;
    }

}
