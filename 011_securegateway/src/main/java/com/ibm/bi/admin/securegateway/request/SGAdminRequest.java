package com.ibm.bi.admin.securegateway.request;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.securegateway.configuration.SecureGatewayConfiguration;
import com.ibm.bi.admin.securegateway.resources.SGAdminResource;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all the requests for the the Secure Gateway (SG) accessed using the SGAdminResource object.
 * The various methods perform the manner in which the requests are built before they are dispatched to SGAdmin.
 */
public class SGAdminRequest extends SGRequest {

	private static final Logger LOG = LoggerFactory.getLogger(SGAdminRequest.class);

    public SGAdminRequest(CMRequest cmreq) {
	super(cmreq);
    }
    
    /**
     * For each gateway of the tenant, the server instance is deleted first and then the CM object.
     * A failure on one gateway is logged and the loop moves on. Returns 204 when no gateway is
     * found, and 200 otherwise.
     */
    public Response deleteSGForTenant(SGAdminResource sgAdminResource, String tenantID, EndpointProperty endPoint) throws Exception 
    {
	// get SGs for a given tentant
	JsonObject sgListInCM = m_cmRequest.queryCMSGsForTenant(tenantID, endPoint);

	JsonArray sgcmlist = sgListInCM.getArray("objects");

	String storeid, spec, sgId;

	if (sgcmlist != null && sgcmlist.size() != 0) 
	{
		
	    String authtoken = SecureGatewayConfiguration.getInstance().getAuthorizationHeaderValueAuthToken();
	    // With no auth token this returns 200 at once, and neither server instances nor CM objects
	    // are deleted.
	    if (StringUtils.isEmpty(authtoken))
	    {
	        LOG.error("deleteSGForTenant() - The authtoken is empty. Can't handle SG requests. Just return 200 OK");
	        return Response.status(Response.Status.OK).build();	        
	    }

	    for (Object sgobj : sgcmlist) {
		JsonObject jsonobj =  (JsonObject) sgobj;
		storeid = jsonobj.getString("id");
		spec = (String) jsonobj.get("specification");
		JsonObject extObj = parseJson(spec);
		
		// A missing specification or gatewayID skips the server delete, but the CM object is still
		// deleted below.
		if (extObj == null)
		{
		    // The following sg instance is not a valid one, will be cleaned up from CM
		    LOG.debug("deleteSGForTenant() - The specification in sg cm object {} doesn't exist. This sg cm object is not a valid SG instance, will be cleaned up from CM.", storeid);
		}
		else
		{
		    sgId = (String) extObj.get("gatewayID");
		    if (StringUtils.isEmpty(sgId))
		    {
			// The following sg instance is not a valid one, will be cleaned up from CM			
		        LOG.debug("deleteSGForTenant() - The sgId {} in sg cm object {} is not valid. This sg cm object is not a valid SG instance, will be cleaned up from CM. ", sgId, storeid);
		    }
		    else
		    {
			// delete the sg instance at the sg server end first
			try
			{
			    deleteInstanceInSGServer(sgAdminResource, sgId, authtoken);
			}
			catch (Exception e)
			{
			    LOG.error("deleteSGForTenant() - Unable to deleteInstanceInSGServer(sgId={} with exception {}.", sgId, e);
			}
		    }
		}

		// delete the sg cm object at the cm end
		try
		{
		    // This runs whether or not the server delete succeeded, so the CM object can be gone
		    // while the server instance remains.
		    m_cmRequest.deleteObject(storeid, endPoint);
		}
		catch (Exception cme)
		{
		    LOG.error("deleteSGForTenant() - Unable to delete SG object {} form CM with exception {}.", storeid, cme);
		}

	    }
	}
	else
	{
		LOG.debug("deleteSGForTenant() - No SG objects are found for tenant {}, return NO_CONTENT.", tenantID);
		return Response.status(Response.Status.NO_CONTENT).build();
	}
	
	return Response.status(Response.Status.OK).build();
    }
}
