/*
 * Exposes one JAX-RS DELETE endpoint under /securegateways/admin that removes the secure gateways
 * of the tenant named in the tenantID query parameter. The handler checks that parameter first. It
 * then passes itself, the tenant and an EndpointProperty describing the call to the inherited
 * m_sgAdminRequest. It returns that Response unchanged, or builds a failure message on bad input
 * or an exception.
 */
package com.ibm.bi.admin.securegateway.resources;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.rs.IAdminFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/securegateways/admin")
@IAdminFilter
@Api(value="Secure Gateways Admin", description="Secure Gateways Admin APIs. Only Sysadmin can access these APIs.")
public class SGAdminResource extends SecureGatewayBaseResource {

	private static final Logger LOG = LoggerFactory.getLogger(SGAdminResource.class);
	
	/**
	 * JAX-RS injects both request objects for each request and hands them to the base class, which
	 * does all the setup; any exception from that setup propagates.
	 */
	public SGAdminResource(
            @Context HttpServletRequest servletRequest,
            @Context Request jaxrsRequest) throws Exception {

        super(servletRequest,jaxrsRequest);

	}
	
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="Delete Secure Gateways for specific tenant - use query param")
	@ApiResponses({ @ApiResponse(code=200,message="Success"),
	        @ApiResponse(code=204,message="No Content") })
	public Response deleteSGForTenant(@ApiParam(value="Tenant ID of the tenant to be deleted") @QueryParam(value="tenantID") String tenantID) throws Exception{

		// The descriptor is built before validation so the log line below names the route even for
		// rejected calls.
		EndpointProperty endPoint = new EndpointProperty("DELETE","/securegateways/admin?tenantID={tenantID}");
		LOG.info("deleteSGForTenant() with tenantid {} is called: {}",tenantID,endPoint.toString());
		// isEmpty treats both an absent parameter (null) and "" as missing; such calls get 404
		// NOT_FOUND rather than 400 and never reach m_sgAdminRequest.
		if(StringUtils.isEmpty(tenantID)){
				LOG.error("Unable to deleteSGForTenant, the tenant id is empty.");
				return buildFailedResponseMsg(Response.Status.NOT_FOUND, "The tenant id is empty.");
		}
		
		try{
		
			{
			Response resp = m_sgAdminRequest.deleteSGForTenant(this,tenantID,endPoint);

			return resp;
			}
        
		} catch (Exception e) {

			// Any exception from the delegate becomes 400 BAD_REQUEST, with a message carrying the
			// tenant ID and the exception's toString text.
			LOG.error("exception handling deleteSGForTenant.",e);
        	return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Exception when deleting SG for tenant "+tenantID+": "+e);
        }
        

	}
}
