/*
 * Extends a SOAP context so that a CAM action travels in the outgoing CAM header section, and so
 * that the CAM passport, credential, anonymity flag and known user preferences are captured from
 * the response header. The action can be set directly or through a form field named h_CAM_action.
 * Either way it must be set before createCamSection builds the request to take effect. Response
 * handling runs the superclass first, then reads this class's own fields from the same header map.
 */
package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.CAMCookie;
import com.ibm.bi.soap.services.SoapContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.NewCookie;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginSoapContext extends SoapContext
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginSoapContext.class);
    private JsonObject userPreferences;
    private JsonObject camPassport;
    private String camCredential;
    /**
     * Stays false until a response passport sets it; setCAMPassport does not change it.
     */
    private boolean isAnonymous = false;
    public static final String H_CAM_ACTION = "h_CAM_action";
    
    public enum CAMAction {
    	logon,
    	logonAs,
    	logoff,
    	validate,
    	generateTC,
    	generateCredential,
    	clonePassport
    }
    
	/**
	 * While null, createCamSection adds no "action" key.
	 */
	private CAMAction camAction = null;

    public LoginSoapContext(HttpServletRequest request)
    {
        super(request);
    }

	public CAMAction getCamAction() {
		return camAction;
	}

	public void setCamAction(CAMAction camAction) {
		this.camAction = camAction;
	}

    @Override
    protected Object createCamSection()
    {
    	Map cam = (Map) super.createCamSection();
    	if( camAction != null )
    	{
    		LOGGER.trace("action is" + camAction.name());
    		// The enum constant name is sent as is, for example logonAs becomes "logonAs".
    		cam.put(json.createString("action"), json.createString(camAction.name()));
    	}
    	else
    	{
    		LOGGER.trace("action is null");
    	}
        
        return cam;
    }
    
    @Override
    public void updateFromResponse(Object obj)
    {
    	LOGGER.trace("start updateFromResponse");
    	//let the superclass process the response first
        super.updateFromResponse(obj);
        
        //Parse CAM Section and UserPreferenceVars
        Map bibusHeader = (Map) obj;
        if (json.isNull(bibusHeader))
        {
            LOGGER.trace("bibusHeader null");
            return;
        }
        // The early returns above and here keep passport, credential and preferences from any
        // earlier response.
        JsonObject cam = (JsonObject) bibusHeader.get(json.createString("CAM"));
        if (json.isNull(cam))
        {
            LOGGER.trace("CAM null");
            return;
        }
        
        camPassport = cam.getObject("CAMPassport");
        if( camPassport != null )
        {
        	isAnonymous = camPassport.getBoolean("isAnonymous");
        }
        
        camCredential = cam.getString("CAMCredential");
        
        // Reset before the array check, so a CAM section without userPreferenceVars leaves an
        // empty object rather than stale preferences.
        userPreferences = new JsonObject();
        JsonArray preferenceArray = (JsonArray) bibusHeader.get(json.createString("userPreferenceVars"));
        if( preferenceArray == null )
        {
        	LOGGER.trace("userPreferenceVars is null.");
        	return;
        }
        
        String preferenceName = null;
        Object value = null;
        UserPreference preferenceInstance = null;
        for( Object jsonObj : preferenceArray )
        {
        	preferenceName = ((JsonObject)jsonObj).getString("name");
        	value = ((JsonObject)jsonObj).get("value");
        	// Names that UserPreference does not recognise are dropped; recognised values are
        	// stored under the preference's own name after mapping to the UI form.
        	preferenceInstance = UserPreference.get(preferenceName);
        	if( preferenceInstance != null )
        	{
        		userPreferences.put(preferenceInstance.getName(), preferenceInstance.mapToUIValue(value));
        	}
        }
        
        if( userPreferences.isEmpty() )
        {
        	LOGGER.trace("userPreferenceVars is empty.");
        }
        LOGGER.trace("end updateFromResponse");
    }
    
    public JsonObject getCAMPassport()
    {
    	return camPassport;
    }
    
    public String getCAMCredential()
    {
    	return camCredential;
    }
    
    /**
     * Builds the same passport JSON shape from a cookie instead of a response, but leaves
     * isAnonymous untouched.
     */
    public void setCAMPassport(CAMCookie passport) throws Exception
    {
    	this.camPassport = new JsonObject();
        this.camPassport.put("canCallLogon", passport.canCurrentUserCallLogon());
        this.camPassport.put("generation", passport.getPassportGeneration());
        this.camPassport.put("isAnonymous", passport.isCurrentUserAnonymous());
        this.camPassport.put("logEnabled", passport.isLoggingEnabled());
        this.camPassport.put("id",passport.getPassportID());
    }

    public JsonObject getUserPreferences() 
    {
    	return userPreferences;
	}

    public void setUserPreferences(JsonObject preferences) 
    {
    	userPreferences = preferences;
	}

	public boolean isAnonymous()
	{
		return isAnonymous;
	}
	
	@Override
	public void addFormFieldVar( String name, String value )
	{
		// An empty value leaves the current action unchanged.
		if ( H_CAM_ACTION.equals(name) && !value.isEmpty() )
		{
			try
			{
				LOGGER.trace("overriding camaction with {}",value);
				// valueOf is case-sensitive, so "Logon" throws, is logged, and the previous action
				// stays. The field is forwarded to the superclass whether or not parsing succeeds.
				setCamAction(CAMAction.valueOf(value));
			}
			catch( Exception e )
			{
				LOGGER.trace("overriding camaction failed with invalid action type: {}",e);
			}
		}
		super.addFormFieldVar(name, value);
	}

	public String getNewPassportCookie()
	{
		// Scans the inherited setCookies and returns the first name matching case-insensitively,
		// or null when none match.
		for( NewCookie cookie : setCookies )
		{
			if( StringUtils.equalsIgnoreCase("cam_passport", cookie.getName()))
			{
				return cookie.getValue();
			}
		}
		return null;
	}

}
