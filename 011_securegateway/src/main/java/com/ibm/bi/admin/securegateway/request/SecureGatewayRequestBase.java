package com.ibm.bi.admin.securegateway.request;

import com.ibm.bi.admin.securegateway.utilities.SGConstants;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for secure gateway requests
 */
public class SecureGatewayRequestBase extends SGConstants {
	private static final Logger LOG = LoggerFactory.getLogger(SecureGatewayRequestBase.class);
	
	protected static final String TENANT_ID_PROP = "@tenantID";

    // parses a String to JsonObject
    public static JsonObject parseJson(String s) {
        // Returns null instead of throwing when the text cannot be parsed.
        JsonObject ret;
        try {
            ret = JsonObject.parseString(s, false);
        } catch (IOException e) {
        	LOG.debug(e.getMessage(), e);
        	ret = null;
        }
        return  ret;
    }

    // merges the given properties of both into one JsonObject
    public JsonObject mergeForResponse(
            JsonObject cmJsonObj, String[] cmprops,
            JsonObject sgJsonObj, String[] sgprops) {

        // Values are copied for the listed names only; a name in both lists ends up with the SG
        // value, because it is put second.
        JsonObject resultSG = new JsonObject();
        for (String cmprop : cmprops) {
            resultSG.put(cmprop, cmJsonObj.get(cmprop));
        }
        for (String sgprop : sgprops) {
            resultSG.put(sgprop, sgJsonObj.get(sgprop));
        }

        return resultSG;
    }
    
    //returns new ArrayList with missing requiredKeys, if the objectIn data structure does not contain it. 
    //if returns empty ArrayList, required properties are contained.
    protected ArrayList<String> getMissingKeys(JsonObject objectIn, String[] requiredEntries) {
    	// Names keep the order of requiredEntries; an empty result means every required key is
    	// present.
    	ArrayList<String> missingKeys = new ArrayList<String>();
		for (String requiredEntry : requiredEntries) {
			if (!objectIn.containsKey(requiredEntry)) {
				missingKeys.add(requiredEntry);
			}
		}
		return missingKeys;
	}
    
    /**
	 *
	 * check if a trusted service ID exists within the http request attributes.
	 * check if the serviceID is allowed within security gateway portal rest api.
	 * @param request
	 *            The servlets HTTPServletRequest instance.
	 *
	 * @return true if a valid ID is found in the SG_TRUSTED_SERVICES_LIST constant list, otherwise false
	 */
    public boolean checkTrustRequest(HttpServletRequest request)
    {
    	String serviceID = (String) request.getAttribute("TrustVerificationFilter.ServiceID");
    	LOG.error("checkTrustRequest() - serviceID = {}",  serviceID);
    	// A missing ID or one outside SG_TRUSTED_SERVICES_LIST is rejected.
    	if(serviceID != null && SGConstants.SG_TRUSTED_SERVICES_LIST.contains(serviceID))
    	{
    		return true;
    	}
    	return false;
    }
    
    
    // expects string for object matching the Policy Model
    // expects string for permissions that only contains r|w|x|t|p (grant) or R|W|X|T|P (deny) as letters
    protected JsonObject createPolicy(String object, String permissions) {
        // Returns {securityObject: {searchPath, type: baseClass}, permissions: [...]}.
        JsonObject result = new JsonObject();

        // Get security object
        JsonObject so = new JsonObject();
        so.put("searchPath", object);
        so.put("type", "baseClass");
        result.put("securityObject", so);
        
        // Get permissions objects
        JsonArray access = new JsonArray();
        // Each character adds one entry in order, e.g. "rW" gives read granted and then write
        // denied. A repeated letter adds a repeated entry, and the table is parsed again for every
        // character.
        for (int i=0 ; i<permissions.length(); i++) {
            access.add(parseJson("{" +
            "r: {name:read, access:grant}," +
            "w: {name:write, access:grant}," +
            "x: {name:execute, access:grant}," +
            "t: {name:traverse, access:grant}," +
            "p: {name:setPolicy, access:grant}," +
            "R: {name:read, access:deny}," +
            "W: {name:write, access:deny}," +
            "X: {name:execute, access:deny}," +
            "T: {name:traverse, access:deny}," +
            "P: {name:setPolicy, access:deny}}").get(permissions.substring(i,i+1)));
        }
        result.put("permissions", access);

        return result;
    }
}
