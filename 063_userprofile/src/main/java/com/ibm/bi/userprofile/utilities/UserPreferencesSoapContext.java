/*
 * Extends the SOAP context so that reading a bus response header also collects the user's
 * preferences and the anonymous flag. Each known entry in the header's userPreferenceVars array is
 * resolved through UserPreference.get, stored under its short name and converted to its UI value.
 * The result replaces any earlier preferences, and it is exposed with the anonymous flag through
 * getters.
 */
package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPreferencesSoapContext extends SoapContext
{
    private static final Logger LOGGER = LoggerFactory.getLogger(UserPreferencesSoapContext.class);

    private JsonObject userPreferences;
    private boolean isAnonymous;
    

    public UserPreferencesSoapContext(HttpServletRequest request)
    {
        super(request);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateFromResponse(Object bibusHeader)
    {
        // A null header returns before super runs and keeps the previous preferences and flag.
        if(bibusHeader == null){
            LOGGER.trace("bibusHeader is null");
            return;
        }
        
        LOGGER.trace("start updateFromResponse");
        super.updateFromResponse(bibusHeader);

        Map<String,Object> map = (Map<String,Object>)bibusHeader;
        // A fresh object replaces earlier results. If userPreferenceVars is missing, the early
        // return leaves it empty and leaves isAnonymous unchanged.
        userPreferences = new JsonObject();

        JsonArray userPreferenceVars =(JsonArray) (map.get("userPreferenceVars")); //$NON-NLS-1$
        if(userPreferenceVars == null){
            LOGGER.trace("userPreferenceVars is null.");
            return;
        }
        
        String name = null;
        Object value = null;
        UserPreference preference = null;
        
        for(Object o: userPreferenceVars)
        {
            name =  ((JsonObject)o).getString("name");
            value = ((JsonObject)o).get("value");
            
            // Either the short or the long name matches here. Entries with unknown names are
            // skipped, and a long name such as the full accessibilityFeatures identifier is stored
            // under "accessibilityFeatures".
            preference = UserPreference.get(name);
            if( preference != null ){
                userPreferences.put( preference.getName(), preference.mapToUIValue( value ) );
            }
        }
        
        if(userPreferences.isEmpty()){
            LOGGER.trace("userPreferenceVars is empty.");
        }
        
        // isAnonymous changes only when the header has a CAM section; otherwise it keeps its
        // previous value.
        JsonObject cam = (JsonObject)(map.get("CAM")); //$NON-NLS-1$
        if(cam != null){
            JsonObject camPassport = (JsonObject)cam.get(json.createString("CAMPassport")); //$NON-NLS-1$
            this.isAnonymous = camPassport.getBoolean( "isAnonymous" );
        }
        LOGGER.trace("end updateFromResponse");
    }

    public JsonObject getUserPreferences()
    {
        return userPreferences;
    }

    public void setUserPreferences(JsonObject preferences)
    {
        this.userPreferences = preferences;
    }
    
    public boolean isAnonymous(){
        return isAnonymous;
    }
    
}
