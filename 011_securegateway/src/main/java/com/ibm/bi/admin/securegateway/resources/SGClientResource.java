/*
 * Serves JAX-RS GET endpoints for one client of one secure gateway, addressed by the sgID and cID
 * path segments: a latency test and a log fetch. Each handler passes this resource, both IDs and
 * an EndpointProperty to the inherited m_clientRequest and wraps the result with buildResponse.
 * Any exception becomes a 500. The other public methods build the latency-test URL and the
 * client-log path, and run an authenticated JSON GET on a RESTClient.
 */
package com.ibm.bi.admin.securegateway.resources;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.admin.securegateway.request.CMRequest;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/securegateways/{sgID}/clients/{cID}")
@ICapabilitiesFilter(capabilities="canUseDataSourcesTool")
@Api(value="Secure Gateway Clients", description="Secure Gateway Client APIs")
public class SGClientResource extends SecureGatewayBaseResource {

	private static final Logger LOG = LoggerFactory.getLogger(SGClientResource.class);
	

	/**
	 * Both request objects are injected per request and passed straight to the base class, which
	 * does all initialisation.
	 */
	public SGClientResource(
			@Context	HttpServletRequest servletRequest,
			@Context	Request jaxrsRequest) throws Exception {
		
		super(servletRequest,jaxrsRequest);
		
	}

	/**
	 * Lets a caller holding this resource swap in another request context, CM request,
	 * capabilities and ContentManager; updateSecureGatewayBaseResource does all the work.
	 */
	public void updateSGClientResource(HttpServletRequest servletRequest,
			Request jaxrsRequest, CMRequest cmRequest, UserCapabilities capabilities, ContentManager cm) throws Exception{
		
		updateSecureGatewayBaseResource(servletRequest, jaxrsRequest, cmRequest, capabilities, cm);
		
	}
	
	@GET
	@Path("/latencyTest")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod="GET", value="Latency test for given client on given secure gateway.", response=Response.class,
	notes="<b>Latency test for given client when it is connected. </b>" + "\n\n\n" + "Sample response:" + 
			"\n" + "{" + 
			"\r\n&nbsp;&nbsp;\"data\":[\r\n&nbsp;&nbsp;&nbsp;&nbsp;{\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>serverAverage</b>\": \"18.25\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>clientAverage</b>\": \"31.25\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>clientID</b>\": \"PX9kHUgAwPs_9eH\",\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>time</b>\": 1555942702850\r\n&nbsp;&nbsp;&nbsp;&nbsp;}\r\n&nbsp;&nbsp;&nbsp;]\r\n" + "}",
	produces="application/json")
	@ApiResponses(value = { @ApiResponse(code=200,message="Success"),
			@ApiResponse(code=500,message="Internal server error")})
	public Response checkClientLatency(
			@ApiParam(value="Secure Gateway ID of the given secure gateway.") @PathParam("sgID") String sgID,
			@ApiParam(value="Client ID of the given client.") @PathParam("cID") String cID){

		// The descriptor holds only the relative /latencyTest path; the gateway and client IDs
		// travel as separate arguments.
		EndpointProperty endPoint = new EndpointProperty("GET", "/latencyTest");
		LOG.info("checkClientLatency() is called: "+endPoint.toString());
		
		Response response = null;
		try{
			// Any exception from the request or from buildResponse becomes 500
			// INTERNAL_SERVER_ERROR with e.getMessage() as text, which can be null for exceptions
			// without a message.
			response = buildResponse(m_clientRequest.checkClientLatency(this,sgID,cID,endPoint));
		} catch (Exception e) {
			response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());	
			LOG.error("checkClientLatency() - failed to check client latency with exception {} ", e);			
		}
		return response;
	}

	@GET
	@Path("/logs")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod="GET", value="Get the client logs for given client on given secure gateway.", response=Response.class,
	notes="<b>Get the client logs for given client when it is connected. </b>" + "\n\n\n" + "Sample response:" + 
			"\n" + "{" + 
			"\r\n&nbsp;&nbsp;\"data\":[\r\n&nbsp;&nbsp;&nbsp;&nbsp;{\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>warnings</b>\": {},\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>eTimes</b>\": [1555449046179],\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>errors</b>\": {\"1555449046179\":\"The ACL batch file is not valid.\"},\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"<b>wTimes</b>\": []\r\n&nbsp;&nbsp;&nbsp;&nbsp;}\r\n&nbsp;&nbsp;&nbsp;]\r\n" + "}",
	produces="application/json")
	@ApiResponses(value = { @ApiResponse(code=200,message="Success"),
			@ApiResponse(code=500,message="Internal server error")})
	public Response getClientLogs(
			@ApiParam(value="Secure Gateway ID of the given secure gateway.") @PathParam("sgID") String sgID,
			@ApiParam(value="Client ID of the given client.") @PathParam("cID") String cID){

		EndpointProperty endPoint = new EndpointProperty("GET", "/logs");
		LOG.info("getClientLogs() is called: "+endPoint.toString());
		
		Response response = null;
		try{
			// Same pattern as the latency test: the client request's result is wrapped by
			// buildResponse, and a failure maps to a 500 carrying the exception message.
			response = buildResponse(m_clientRequest.getClientLogs(this,sgID,cID,endPoint));
		} catch (Exception e) {
			response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());	
			LOG.error("getClientLogs() - failed to get client logs with exception {} ", e);			
		}
		return response;
	}

	/**
	 * GETs sgcloudurl as JSON, sending jwtToken verbatim as the Authorization header, so the
	 * caller must include any scheme prefix. Cache-Control: no-cache asks intermediaries not to
	 * answer from cache.
	 */
	public JsonObject getSGCloudResourceWithToken(String sgcloudurl, String jwtToken) throws Exception{
		
		try{
			
			// try-with-resources closes the RESTClient whether getResource returns or throws.
			try(RESTClient rest = getRESTClient()){
				
				rest.setRequestHeader("Cache-Control", "no-cache");
				rest.setRequestHeader("Authorization", jwtToken);
	            return rest.getResource(sgcloudurl,
	                                MediaType.APPLICATION_JSON);
			}
			
		}catch(Exception e){
			// Only the message is logged; the original exception is rethrown as the cause of an
			// unchecked RuntimeException.
			LOG.error("getSGCloudResourceWithToken() - Exception: {}",e.getMessage());
			throw new RuntimeException(e);
		}
	
	}
	
	public String buildDestLatencyTestPath(String host, long port, String gatewayID, String clientID) throws Exception {
		StringBuilder testPath = new StringBuilder();
		testPath.append("https://");
		
		// A null or empty host, or a port of zero or below, throws a checked Exception before any
		// host text is appended.
		if(StringUtils.isEmpty(host) || port <= 0){
			LOG.error("buildDestLatencyTestPath() - Invalid host {} or port {}", host, port);
			throw new Exception("Invalid host or port for latency test. ");
		}
		// The URL uses the port after the given one, not the given port itself.
		testPath.append(host).append(":").append(port+1);
		testPath.append("/qualityTest/");

		// The IDs are checked only after the host part is built; on failure the partial builder is
		// simply discarded.
		if(StringUtils.isEmpty(gatewayID) || StringUtils.isEmpty(clientID)){
			LOG.error("buildDestLatencyTestPath() - Invalid gatewayID {} or clientID {}", gatewayID, clientID);
			throw new Exception("Invalid gatewayID or clientID for latency test. ");
		}
		
		testPath.append(gatewayID).append("/").append(clientID);
		LOG.debug("buildDestLatencyTestPath() - test path is {}", testPath.toString());
		
		return testPath.toString();
	}
	
	public String buildClientLogsPath(String gatewayID) {

    	// Appends /clientLogs to whatever buildSGPath returns for this gateway, so X becomes
    	// X/clientLogs; gatewayID is not checked here.
    	String clientlogspath =  buildSGPath(gatewayID)+"/"+"clientLogs";

        return clientlogspath;

    }

}
