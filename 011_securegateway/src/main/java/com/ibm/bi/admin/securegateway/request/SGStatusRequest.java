package com.ibm.bi.admin.securegateway.request;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.securegateway.configuration.SecureGatewayConfiguration;
import com.ibm.bi.admin.securegateway.resources.SGStatusResource;
import com.ibm.bi.admin.securegateway.resources.SecureGatewayBaseResource;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers whether the caller may create another secure gateway or another destination under one,
 * based on the configured limits.
 */
public class SGStatusRequest extends SGRequest 
{
	private static final Logger LOG = LoggerFactory.getLogger(SGStatusRequest.class);	
		
	public SGStatusRequest(CMRequest cmreq)
	{
		super(cmreq);
	}
	

	
	// check overall status and can create is one of them, return status object
	// data = [{
	//   canCreate: true/false
	// }]
	public JsonObject checkAvaliablity (SGStatusResource statusResource, String gatewayStoreid, EndpointProperty endPoint) throws Exception
	{
		JsonObject resultdata = new JsonObject();
		JsonArray testResults = new JsonArray();
		JsonObject checkResult = new JsonObject();

		checkResult.put("canCreate", canCreateSG(statusResource, gatewayStoreid, endPoint));
		testResults.add(checkResult);
		
		resultdata.put("data", testResults);
		
		return resultdata;
	}	
		
	
	// check if we can still create secure gw
    // check config entries in deployment properties
    // if first entry, just check current number of secure gw vs max allowed secure gw
    // if secure gw id is given, check current number of destination vs max allowed destination per secure gw
    // returns true if it possible to create secure gw, otherwise false
    public boolean canCreateSG(SecureGatewayBaseResource sgResource, String gatewayStoreid, EndpointProperty endPoint) throws Exception 
    {
		// System administrators skip the limit check entirely, and no CM query is made.
		if (sgResource.isSysAdmin(endPoint))
		{
			return true;
		}
    	
    	
    	JsonArray currentlist = new JsonArray();
    	String maxPropName = "";    	
    	// if gateway stored Id is empty, or null, we are checking To create a secure gateway, otherwise, we 
    	// are checking to create a new destination to a secure gateway
    	if (StringUtils.isEmpty(gatewayStoreid))
    	{
    		// if gateway stored Id is not set, so query current number of secure gateway defined.    	
        	currentlist = getSGListFromCM(null,  endPoint);
        	maxPropName = SecureGatewayConfiguration.PROPNAME_SG_MAXSG;
    	}
    	else
    	{    		
    		// query a secure gateway, the destination would be defined
    		// under the securegateway (parent) object, so query the sub structure of
    		// a secure gateway to retrieve how many destinations has been created.
    		JsonObject destinationListInCM = m_cmRequest.queryCMForDestinations(gatewayStoreid, null, endPoint);
    		
    		// if object not found, code should throw a RM Exception to catch this first, the code would 
    		// not reach here.
            currentlist = destinationListInCM.getArray("objects");            
    		
            maxPropName = SecureGatewayConfiguration.PROPNAME_SG_MAXDESTPERSG;
    	}
    	
    	// A missing list counts as zero existing objects.
    	int curSGNum = currentlist != null ? currentlist.size() : 0;
        // The user type is resolved on every check, which may call /digitalcontext each time.
        String usertype = getUserType(sgResource);

        boolean bReachLimit = SecureGatewayConfiguration.getInstance().reachMaxLimit(maxPropName, usertype, curSGNum);
        
        return !bReachLimit;
    }
    
    // get user type, trial or full.
    // check with digitalcontext API first, if not, just get the setting from SG.usertype,
    // the other condition is SG.usertype may set by test case for unit/intergration test, it helps
    // to run the tests.
    // return the usertype based on the returned object which results from digitalcontext API,
    // normally, "type": "Trial" represents the user type is trial, all other non-empty types are full
    protected String getUserType(SecureGatewayBaseResource sgResource) throws Exception
    {
    	// Resolution order: /digitalcontext, then the SG.usertype property, then trial. A failing
    	// /digitalcontext call is logged and does not stop the fallbacks.
    	try
    	{
			JsonObject resp = null;
	    	try
	    	{
				resp = sgResource.getCAResource("/bi/v1/digitalcontext");
				
				if (resp != null && !resp.isEmpty())
				{
					LOG.debug("getUserType() - get user info via /digitalcontext:  {}", resp);
					return determineUserType(resp);
				}
				else
				{
					LOG.error("getUserType() - User info from /digitalcontext is empty.");
				}
	    	}
	    	catch(Exception ex)
	    	{
	    		LOG.error("getUserType() - Unable to get user type via /digitalcontext with exception {}", ex);
	    		// do not return immediately, we have to check from config setting for usertype
	    	}
			
			resp = new JsonObject();
			// we can set ConfigurationProperty SG.usertype value
			// to be able to circumvent the result from digitalcontext
			String testusertype = ConfigurationPropertyFactory.getInstance().getStringProperty("SG.usertype", "notset").get();			
			// "notset" is the default that marks the property as unset; any other non-empty value
			// overrides the user type, matched case-insensitively against "notset".
			if(!StringUtils.isEmpty(testusertype) && !testusertype.equalsIgnoreCase("notset"))
			{
				resp.put("type", testusertype);
				
				LOG.debug("getUserType() - get config setting SG.usertype return : {}",  (resp != null ? resp.toString() : "null"));
				return determineUserType(resp);
			}
			
			// if all failed, just get the trial user type
			return determineUserType(null); 
    	}
    	catch (Exception e) 
    	{
    		LOG.error("getUserType() - Exception {}" ,e.getMessage());
    		throw e;
    	}
    }
	
	/**
	 * Trial for null input, a missing or empty "type", or a type equal (ignoring case) to
	 * PROPVALUE_TYPE_TRIAL; any other non-empty type gives full.
	 */
	protected String determineUserType(JsonObject respJson)
	{
		String usertype = SecureGatewayConfiguration.PROPNAME_USERTYPE_TRIAL;
		
		if (respJson != null)
		{
			String typeval = respJson.getString("type");
			if (typeval != null && typeval.length() != 0)
			{
				if(typeval != null && typeval.equalsIgnoreCase(SecureGatewayConfiguration.PROPVALUE_TYPE_TRIAL))
				{
					usertype = SecureGatewayConfiguration.PROPNAME_USERTYPE_TRIAL;
				}
				else if (typeval.length()> 0)
				{
					// otherwise, if type is not empty, then, we would set the full user type
					usertype = SecureGatewayConfiguration.PROPNAME_USERTYPE_FULL;
				}
			}
			else
			{
				// if type is null, just set to trial
				usertype = SecureGatewayConfiguration.PROPNAME_USERTYPE_TRIAL;
			}
		}
		
		LOG.debug("determineUserType() - respJson is {}, usertype is {}", respJson, usertype);
		
		return usertype;
	}
}
