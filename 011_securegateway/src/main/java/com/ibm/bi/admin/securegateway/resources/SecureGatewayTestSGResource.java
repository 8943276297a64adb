/*
 * Exposes test REST endpoints under /securegateways/testsg that send platform requests or pass
 * requests through to secure gateway /v1 paths, returning the outcome as a JAX-RS Response. The
 * trust-test pair sends a GET to a platform URL, optionally marked trusted for a service name, and
 * can mask the signing secret in the reply. The passthrough handlers reject an empty path with
 * 400, pick an Authorization value, convert the path with buildSGPathV1 and call a base-class
 * helper. The Authorization value is the configured auth token, the configured JWT or a caller
 * JWT, as chosen by getSGToken from the SecureGatewayConfiguration singleton. Bulk delete first
 * reads the sgconfig gateway list, then deletes each requested id with that gateway's stored jwt.
 */
package com.ibm.bi.admin.securegateway.resources;

import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.admin.securegateway.configuration.SecureGatewayConfiguration;
import com.ibm.bi.admin.securegateway.request.CMRequest;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.crypto.internal.session.EncryptingSession;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rs.IAdminFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path( "/securegateways/testsg" )
@IAdminFilter
@Api( value = "testsg", description = "Test SG REST APIs" )
public class SecureGatewayTestSGResource extends SecureGatewayBaseResource
{
    /**
     * Shared by all instances; the handlers log their entry at error level, with tokens shown only
     * as "empty" or "set".
     */
    private static final Logger LOG = LoggerFactory.getLogger( SecureGatewayTestSGResource.class );

    /**
     * JAX-RS injects the servlet request and the request context here, and the base class takes
     * both.
     */
    public SecureGatewayTestSGResource( @Context HttpServletRequest servletRequest, @Context Request request )
            throws Exception
    {
        super( servletRequest, request );
    }

    /**
     * Rebinds this resource to a new request, content manager and capabilities by delegating to
     * the base class; no state of this class is touched.
     */
    public void updateSecureGatewayTestSGResource( HttpServletRequest servletRequest, Request request, CMRequest cmRequest, UserCapabilities capabilities, ContentManager cm ) throws Exception
    {
        updateSecureGatewayBaseResource(servletRequest, request, cmRequest, capabilities, cm);
    }

    @GET
    @Path( "/testping" )
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation(
            httpMethod = "GET",
            value = "testpingHealth",
            response = Response.class,
            notes = "Ping request"
    )
    public Response testpingHealth() throws IOException
    {
        LOG.error( "testpingHealth() is called ." );
        // Fixed plain text that confirms the resource is reachable; it calls no other service.
        return Response.ok( "testsg ping is running " ).build();
    }
    
    /**
     * Send test trust request
     */
    @GET
    @Path( "/testTrustRequest" )
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation(
            httpMethod = "GET",
            value = "testTrustRequest",
            response = Response.class,
            notes = "<b>Test trust reqeust. </b>\n" +
            		"<b>Need to provide the url for the request.</b>\n\n\n" +
            		"Sample testurl: \n&nbsp;&nbsp;/bi/v1/configuration/securekeys\r\n" +
            		"&nbsp;&nbsp;/bi/v1/configuration/securekeys/Admin.tokenLoginTokenSigningSecret\r\n" +
            		"&nbsp;&nbsp;/bi/v1/coslocations/{idoflocation}\r\n" +
            		"&nbsp;&nbsp;/bi/v1/flipper/diag\r\n\n" +
            		"When test trust request, specify the service name that sends this trust request. If leave it blank, 'any' will be used as service name.\r\n\n"+
            		"When useNewRestClient is set to true, we'll send the request without CA http headers, i.e. no user info in the header.\n"
            )
    public Response testTrustRequest(
    		@QueryParam("testurl") String testurl,
    		@QueryParam("useTrustedRequest") boolean bTrust,
    		@QueryParam("serviceName") String sServiceName, 
    		@QueryParam("keys") String keys, 
    		@QueryParam("decryptValue") boolean bDecrypt, 
    		@QueryParam("useNewRestClient") boolean bUseNewRC) throws IOException
    {
		// The query string is appended before the trusted or non-trusted branch, so both send the
		// same path; for example testurl "/bi/v1/configuration/securekeys" with keys "a,b" becomes
		// "/bi/v1/configuration/securekeys?keys=a,b".
		LOG.error("testTrustRequest() is called with testurl {}, useTrustedRequest={}.", testurl, bTrust);
		String pathInfo = testurl;
		if ( StringUtils.isNotEmpty( keys ) )
		{
			pathInfo += "?keys=" + keys;
		}
    	if( bTrust )
    	{
    		// Blank or missing service names fall back to "any", so makeTrusted is never called
    		// with an empty name.
    		String servicename = StringUtils.isBlank(sServiceName) ? "any" : sServiceName;
			// useNewRestClient selects getRESTClient, otherwise getCARESTClient;
			// try-with-resources closes the client on both the success and the exception path.
			try (RESTClient rest = (bUseNewRC==true)? getRESTClient() : getCARESTClient())
			{
				rest.setRequestHeader( "Cache-Control", "no-cache" );

				// The result of makeTrusted is only logged; the request is sent whether it
				// returned true or false.
				boolean res = rest.makeTrusted( servicename ) ;
				LOG.debug("testTrustRequest - makeTrusted('"+servicename+"') return {}", res );
				JsonObject respJson = rest.getResource( pathInfo, MediaType.APPLICATION_JSON );
				if ( bDecrypt )
				{
					// Must run before the response is built so the decrypted secret is replaced by
					// "empty" or "set" in respJson.
					decryptSecureKeyValues( respJson );
				}
				// The status of the remote call is passed through, so a remote 404 becomes a 404
				// from this endpoint with the remote body.
				int status = rest.getResponseCode();

		        LOG.debug( "testTrustRequest - make trust request with response code: {}, result: {}", status, respJson );
				return buildResponseStatusObject( Response.Status.fromStatusCode( status ), respJson );
			}
			catch (Exception e)
			{
				LOG.error( "testTrustRequest - make trust request with exception ", e );
				// Any failure, including the RuntimeException thrown by decryptSecureKeyValues, is
				// reported as 500 with the exception message.
				return buildFailedResponseMsg(
						Status.INTERNAL_SERVER_ERROR, "Failed with exception: " + e.getMessage() );
			}
		}
        
		// Reached only when useTrustedRequest is false; the service name is ignored on this path.
		return sendNonTrustedRequest(pathInfo, bDecrypt, bUseNewRC);
    }
    
    /**
     * Same flow as the trusted branch of testTrustRequest without makeTrusted: GET the path as
     * JSON, optionally mask the secret, and mirror the remote status code.
     */
    private Response sendNonTrustedRequest(String pathInfo, boolean bDecrypt, boolean bUseNewRC) 
    {
        try (RESTClient rest = (bUseNewRC==true)? getRESTClient() : getCARESTClient())
        {
            rest.setRequestHeader( "Cache-Control", "no-cache" );

            JsonObject respJson = rest.getResource( pathInfo, MediaType.APPLICATION_JSON );
            if ( bDecrypt )
            {
                decryptSecureKeyValues( respJson );
            }
            int status = rest.getResponseCode();

			LOG.debug( "sendNonTrustedRequest - make NON-trust request with response code: {}, result: {}", status, respJson );
			return buildResponseStatusObject( Response.Status.fromStatusCode( status ), respJson );
        }
        catch ( Exception e )
        {
        	LOG.error( "sendNonTrustedRequest - make NON-trust request with exception ", e );
            return buildFailedResponseMsg(
                    Status.INTERNAL_SERVER_ERROR, "Failed with exception: " + e.getMessage() );
        }
    }

	/**
     * Use the JCAM crypto session to decrypt the signing secret in the given response and report whether it is set.
     * @param respJson
     */
    private void decryptSecureKeyValues( JsonObject respJson )
    {
        // Only the key Admin.tokenLoginTokenSigningSecret is examined; other keys in the response,
        // and a null response, are left unchanged.
        try
        {
        	if( respJson != null )
        	{
                String encdata = respJson.getString( "Admin.tokenLoginTokenSigningSecret" );
                if(StringUtils.isNotEmpty( encdata ))
                {
                	LOG.debug("decryptSecureKeyValues - encdata={}", encdata );
                	// The value is expected as Base64 ciphertext; a malformed string makes the
                	// decoder throw, and the catch below turns it into a RuntimeException.
                	byte[] encrypted = Base64.getDecoder().decode( encdata );
        			EncryptingSession es = JCAMCrypto.createEncryptingSession();
    				byte[] decrypted = es.decryptData( encrypted ); 

    				// The plaintext is decoded as UTF-8 but neither logged nor returned; only
    				// whether it is empty survives.
    				String decrydata = new String(decrypted, "utf-8");
    				LOG.debug("decryptSecureKeyValues - decryptdata is {}", StringUtils.isEmpty( decrydata ) ? "empty" : "set" );
    				// Overwrites the encrypted value in place, so the caller receives "empty" or
    				// "set" instead of the ciphertext.
    				respJson.put( "Admin.tokenLoginTokenSigningSecret", StringUtils.isEmpty( decrydata ) ? "empty" : "set" );
                }
        	}
        }
        catch(Exception e)
        {
			LOG.error( "Unable to decrypt data", e );
			// Wrapping lets the unchecked exception reach the caller's catch block, which turns it
			// into a 500 response.
			throw new RuntimeException(e);
        }
    }

    /**
     * use authtoken as our jwt token
     * or use the user input jwt token
     * @param inputJwt
     * @param bUseAuthToken, user sets this to true to use authtoken in our header
     */
    private String getSGToken( String inputJwt, boolean bUseAuthToken )
    {
		// The three branches check in order: useAuthToken wins even when a JWT was supplied, then
		// an empty input selects the configured JWT, otherwise the caller's JWT is wrapped into a
		// header value.
		String jwt = "";
		if (bUseAuthToken)
		{
	        // use our authtoken for /jwt/ api access
    		jwt = SecureGatewayConfiguration.getInstance().getAuthorizationHeaderValueAuthToken(); 
		}
		else if(StringUtils.isEmpty( inputJwt ))
		{
    		// use our jwttoken for /jwt/ api access
    		jwt = SecureGatewayConfiguration.getInstance().getAuthorizationHeaderValueJWTToken(); 
		}
		else
		{
			// just use the user input jwt token
    		jwt = SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken( inputJwt ); 
		}
		// The value returned is a full Authorization header value ready to set, not a bare token.
		return jwt;
    }
    
    @GET
    @Path( "/jwt/v1/{v1path:.*}" )
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation(
            httpMethod = "GET",
            value = "getSGByV1PathJWT",
            response = Response.class,
            notes = "Test to get a resource via /v1 path: \n GET https://sgmanager.ng.bluemix.net/v1/{v1path}?org_id=xxx&space_id=xxx"
    )
    public Response getSGByV1PathJWT(
    		@PathParam("v1path") String v1path, 
    		@QueryParam("jwttoken") String jwttoken, 
    		@QueryParam("useAuthToken") boolean bUseAuthToken) throws IOException
    {
		// The caller's JWT is reported only as "empty" or "set" so it never reaches the log.
		LOG.error("getSGByV1PathJWT is called. v1path is '{}', jwttoken is '{}'", v1path, StringUtils.isEmpty( jwttoken ) ? "empty" : "set");
		if ( StringUtils.isEmpty( v1path ) )
		{
			return buildFailedResponseMsg( Status.BAD_REQUEST, "Empty v1path." );
		}
		
        // Resolved before the try block; getSGToken reads the configuration singleton and is not
        // covered by the 500 handler below.
        String jwt = getSGToken( jwttoken, bUseAuthToken );
    	LOG.error("getSGByV1PathJWT() - jwttoken is {}. ", StringUtils.isEmpty( jwt ) ? "empty" : "set");
		
		Response response = null;
		try
		{
			// buildSGPathV1 turns the tail captured by the {v1path:.*} template into a gateway /v1
			// path; any failure becomes a 500 with the exception message.
			response = buildResponse( getSGResource( buildSGPathV1( v1path ), jwt ) );
		}
		catch(Exception e)
		{
			LOG.error( "getSGByV1PathJWT - Exception: {}", e );
			response = buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, e.getMessage() );
		}
		return response;
    }
    
    @GET
    @Path( "/jwt/v1stream/{v1path:.*}" )
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation(
            httpMethod = "GET",
            value = "getSGByV1PathJWTStream",
            response = Response.class,
            notes = "Test to get a resource as stream (file list) via /v1 path: \n GET https://sgmanager.ng.bluemix.net/v1/{v1path}?org_id=xxx&space_id=xxx\n\n" +
            		"For example: v1path = sgconfig/{gatewayID}/destinations/{destinationID}/cert\n"
    )
    public Response getSGByV1PathJWTStream( 
    		@PathParam("v1path") String v1path, 
    		@QueryParam("jwttoken") String jwttoken,
			@QueryParam("useAuthToken") boolean bUseAuthToken ) throws IOException
    {
		LOG.error("getSGByV1PathJWTStream is called. v1path is '{}', jwttoken is '{}'", v1path, StringUtils.isEmpty( jwttoken ) ? "empty" : "set");

		if ( StringUtils.isEmpty( v1path ) )
		{
			return buildFailedResponseMsg( Status.BAD_REQUEST, "Empty v1path." );
		}
		
        String jwt = getSGToken( jwttoken, bUseAuthToken );
    	LOG.error("getSGByV1PathJWTStream() - jwttoken is {}. ", StringUtils.isEmpty( jwt ) ? "empty" : "set");
		
		Response response = null;
		try
		{
			// The body is plain text listing the archive entry names rather than JSON, even though
			// JSON is declared as the produced type.
			response = buildResponseMsg( Status.OK,
					getTestSGResourceAsStreamNamelist( buildSGPathV1( v1path ), jwt ) );
		}
		catch(Exception e)
		{
			LOG.error( "getSGByV1PathJWTStream - Exception: {}", e );
			// A status of 400 or higher from the gateway reaches here as a RuntimeException
			// wrapping AdminException, so it is reported as 500 rather than the gateway's own
			// code.
			response = buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, e.getMessage() );
		}
		return response;
    }

    @GET
    @Path( "/v1/{v1path:.*}" )
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation(
            httpMethod = "GET",
            value = "getSGByV1Path",
            response = Response.class,
            notes = "Test to get a resource via /v1 path: \n GET https://sgmanager.ng.bluemix.net/v1/{v1path}?org_id=xxx&space_id=xxx"
    )
    public Response getSGByV1Path( 
    		@PathParam("v1path") String v1path,
            @ApiParam( value = "TenantID of the logged-in user. This is an optional parameter.")
            @DefaultValue( "" )
            @QueryParam( "tenantID" ) String tenantID

    		) throws IOException
    {
		LOG.error("getSGByV1Path is called. v1path is {}", v1path);
		if ( StringUtils.isEmpty( v1path ) )
		{
			return buildFailedResponseMsg( Status.BAD_REQUEST, "Empty v1path." );
		}
		
    	// Unlike the /jwt variants, this endpoint always uses the configured auth token and offers
    	// no caller-supplied JWT.
    	String authtoken = SecureGatewayConfiguration.getInstance().getAuthorizationHeaderValueAuthToken();
    	LOG.error("getSGByV1Path() - authtoken is {}. ", StringUtils.isEmpty( authtoken ) ? "empty" : "set");
		
		Response response = null;
		try
		{
			// tenantID defaults to an empty string, so the helper gets "" rather than null when
			// the query parameter is absent.
			response = buildResponse( getSGResourceWithToken( buildSGPathV1( v1path ), authtoken, tenantID) );
		}
		catch(Exception e)
		{
			LOG.error( "getSGByV1Path - Exception: {}", e );
			response = buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, e.getMessage() );
		}
		return response;
    }
    
    @GET
    @Path( "/v1list/{v1path:.*}" )
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation(
            httpMethod = "GET",
            value = "getSGByV1Path",
            response = Response.class,
            notes = "Test to get list of resources via /v1 path: \n GET https://sgmanager.ng.bluemix.net/v1/{v1path}?org_id=xxx&space_id=xxx"
    )
    public Response getSGListByV1Path( 
    		@PathParam("v1path") String v1path
    		) throws IOException
    {
		LOG.error("getSGListByV1Path is called. v1path is {}", v1path);
		if ( StringUtils.isEmpty( v1path ) )
		{
			return buildFailedResponseMsg( Status.BAD_REQUEST, "Empty v1path." );
		}
		
    	String authtoken = SecureGatewayConfiguration.getInstance().getAuthorizationHeaderValueAuthToken();
    	LOG.error("getSGListByV1Path() - authtoken is {}. ", StringUtils.isEmpty( authtoken ) ? "empty" : "set");
		
		Response response = null;
		try
		{
			// Uses the plural helper getSGResourcesWithToken for list results; unlike
			// getSGByV1Path, no tenant ID is passed and the exception is not logged.
			response = buildResponse( getSGResourcesWithToken( buildSGPathV1( v1path ), authtoken) );
		}
		catch(Exception e)
		{
			response = buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, e.getMessage() );
		}
		return response;
    }
    
    @GET
    @Path( "/jwt/v1list/{v1path:.*}" )
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation(
            httpMethod = "GET",
            value = "getSGListByV1PathJWT",
            response = Response.class,
            notes = "Test to get list of resources via /v1 path: \n GET https://sgmanager.ng.bluemix.net/v1/{v1path}?org_id=xxx&space_id=xxx"
    )
    public Response getSGListByV1PathJWT( 
    		@PathParam("v1path") String v1path, 
    		@QueryParam("jwt") String jwt,
    		@QueryParam("useAuthToken") boolean bUseAuthToken) throws IOException
    {
		LOG.error("getSGListByV1PathJWT is called. v1path is {}", v1path);
		if ( StringUtils.isEmpty( v1path ) )
		{
			return buildFailedResponseMsg( Status.BAD_REQUEST, "Empty v1path." );
		}
		
    	String jwttoken = getSGToken( jwt, bUseAuthToken );
    	LOG.error("getSGListByV1PathJWT() - jwttoken is {}. ", StringUtils.isEmpty( jwttoken ) ? "empty" : "set");
		
		Response response = null;
		try
		{
			// Same as getSGListByV1Path except that the Authorization value comes from getSGToken,
			// with the query parameter named jwt.
			response = buildResponse( getSGResourcesWithToken( buildSGPathV1( v1path ), jwttoken ) );
		}
		catch(Exception e)
		{
			response = buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, e.getMessage() );
		}
		return response;
    }

    @PUT
    @Path( "/jwt/{sgpath:.*}" )
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation(
            value = "putSGByPath",
            response = Response.class,
            notes = "Test to update a resource via /v1/sgconfig path: \n PUT https://sgmanager.ng.bluemix.net/v1/{sgpath}?org_id=xxx&space_id=xxx&apiKey=xxx",
            produces = MediaType.APPLICATION_JSON
    )
    public Response putSGByPath( @PathParam("sgpath") String sgpath,
    		@QueryParam("jwt") String jwt, 
    		@QueryParam("useAuthToken") boolean bUseAuthToken, 
            @ApiParam( value = "The gateway details", required = true )
            JsonObject objectIn )
    {
		if ( StringUtils.isEmpty( sgpath ) )
		{
			return buildFailedResponseMsg( Status.BAD_REQUEST, "Empty sgpath." );
		}
		String jwttoken = getSGToken( jwt, bUseAuthToken );
        try
        {
        	// The helper's Response is returned unchanged, including error statuses, which are
        	// only logged.
        	Response resp = putSGResource( buildSGPathV1( sgpath ), objectIn, jwttoken );
        	if(resp.getStatus() >= 400)
        	{
        		LOG.error( "putSGByPath - faile with status {}", resp.getStatus() );
        	}
            return resp;
        }
        catch ( Exception e )
        {
            // Exceptions here are reported as 400, whereas the GET handlers use 500 for the same
            // kind of failure.
            return buildFailedResponseMsg( Status.BAD_REQUEST, "Exception when update gateway settings - " + e );
        }
    }

    /**
     * The template also matches paths starting with jwt/, but JAX-RS prefers the template with
     * more literal characters, so those POSTs go to postSGByPathJWT.
     */
    @POST
    @Path( "/{sgpath:.*}" )
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation(
            value = "postSGByPath",
            notes = "Test to create a resource via /v1/sconfig path: \n POST https://sgmanager.ng.bluemix.net/v1/{sgpath}?org_id=xxx&space_id=xxx&apiKey=xxx",
            response = Response.class
    )
    public Response postSGByPath( @PathParam("sgpath") String sgpath,
            @ApiParam( value = "The gateway details", required = true )
            JsonObject objectIn )
    {
		if ( StringUtils.isEmpty( sgpath ) )
		{
			return buildFailedResponseMsg( Status.BAD_REQUEST, "Empty sgpath." );
		}

    	// Always authorizes with the configured auth token; the JWT variant below takes a token
    	// choice from the caller.
    	String authtoken = SecureGatewayConfiguration.getInstance().getAuthorizationHeaderValueAuthToken();
        try
        {
        	Response resp = postSGResource( buildSGPathV1( sgpath ), objectIn, authtoken );
        	if(resp.getStatus() >= 400)
        	{
        		LOG.error( "postSGByPath - faile with status {}, message: {}", resp.getStatus(), resp.getEntity() );
        	}
            return resp;
        }
        catch ( Exception e )
        {
            return buildFailedResponseMsg( Status.BAD_REQUEST, "Exception when create gateway settings - " + e );
        }
    }
    
    @POST
    @Path( "/jwt/{sgpath:.*}" )
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation(
            value = "postSGByPathJWT",
            notes = "Test to create a resource via /v1/sconfig path: \n POST https://sgmanager.ng.bluemix.net/v1/{sgpath}?org_id=xxx&space_id=xxx",
            response = Response.class
    )
    public Response postSGByPathJWT( @PathParam("sgpath") String sgpath,
            @ApiParam( value = "The gateway details", required = true )
            JsonObject objectIn, 
    		@QueryParam("jwt") String jwt, 
    		@QueryParam("useAuthToken") boolean bUseAuthToken)
    {
		if ( StringUtils.isEmpty( sgpath ) )
		{
			return buildFailedResponseMsg( Status.BAD_REQUEST, "Empty sgpath." );
		}

		// getSGToken lets the caller pick the configured auth token, the configured JWT or a
		// supplied JWT.
		String jwttoken = getSGToken( jwt, bUseAuthToken );
        try
        {
        	Response resp = postSGResource( buildSGPathV1( sgpath ), objectIn, jwttoken );
        	if(resp.getStatus() >= 400)
        	{
        		LOG.error( "postSGByPathJWT - faile with status {}", resp.getStatus() );
        	}
            return resp;
        }
        catch ( Exception e )
        {
            return buildFailedResponseMsg( Status.BAD_REQUEST, "Exception when create gateway settings - " + e );
        }
    }
    
    /**
     * delete the SG
     * @param sgpath
     */
    @DELETE
    @Path( "/jwt/{sgpath:.*}" )
    @ApiOperation(
            value = "Delete the given Secure Gateway.",
            notes = "Delete the given Secure Gateway."
    )
    public Response deleteSGByPathJWT( @PathParam( "sgpath" ) String sgpath, 
    		@QueryParam("jwt") String jwt, 
    		@QueryParam("useAuthToken") boolean bUseAuthToken ) throws Exception
    {
		// The path is not split or checked beyond emptiness, so any sub-path under /v1 can be
		// deleted, not just a gateway id.
		if ( StringUtils.isEmpty( sgpath ) )
		{
			LOG.error( "Unable to delete secure gateway, gateway id is empty." );
			return buildFailedResponseMsg( Status.BAD_REQUEST, "Empty secure gateway id." );
		}

    	String jwttoken = getSGToken( jwt, bUseAuthToken );
        try
        {
        	// The delete helper's status, including 4xx and 5xx, is returned to the caller
        	// unchanged.
        	return deleteSGResource( buildSGPathV1(sgpath), jwttoken );
        }
        catch ( Exception e )
        {
            LOG.error( "exception handling updateSG.", e );
            return buildFailedResponseMsg( Status.BAD_REQUEST, "Exception when deleting the secure gateway  - " + e );
        }
    }
    
    
    /**
     * 
     * @param sgids, comma concatenated list of sg ids
     */
    @DELETE
    @Path( "/sglist" )
    @ApiOperation(
            value = "Delete the given Secure Gateways.",
            notes = "Delete the given Secure Gateways. Specify the SG ids separated by comma ','. " +
            		"If forceToDelete is set to true, delete the SG without checking the jwttoken expriation. " 
    )
    public Response deleteSGBySGList( 
    		@ApiParam(value = "a comma separated list of sg IDs", required = true)
    		@QueryParam("sgids") String sgids,
    		@ApiParam(value = "Force to delete or not, default is false", required = false)
    		@QueryParam("forceToDelete") boolean forcetodelete
    	) 
    	throws Exception
    {
		if ( StringUtils.isEmpty( sgids ) )
		{
			LOG.error( "Unable to delete secure gateway, gateway ids list is empty." );
			return buildFailedResponseMsg( Status.BAD_REQUEST, "Empty secure gateway ids list." );
		}
		
    	// Used to read the gateway list and, in force mode, also as the Authorization value for
    	// each delete.
    	String authtoken = SecureGatewayConfiguration.getInstance().getAuthorizationHeaderValueAuthToken();
    	LOG.error("deleteSGBySGList() - authtoken is {}, forcetodelete is {}. ", StringUtils.isEmpty( authtoken ) ? "empty" : "set", forcetodelete);
    	
        // Failures are appended to this message, each beginning with ", "; for example a single
        // unknown id "b" gives "Unable to delete these sgids: , b- id not found".
        String msg_not_deleted = "Unable to delete these sgids: ";
        boolean bsucc = true;
    	try
		{
    		// get list of current secure gateways
			JsonObject sglist = getSGResourceWithToken( buildSGPathV1("sgconfig"), authtoken );
			// A null or empty reply stops the request before any id is processed, so nothing is
			// deleted.
			if ( sglist == null || sglist.size() <= 0)
			{
				LOG.error( "deleteSGBySGList - get /v1/sgconfig return empty list." );
				return buildFailedResponseMsg( Status.BAD_REQUEST, 
						"Unable to delete sgs. Get /v1/sgconfig return empty list." );
			}
			
			// there is 'gateways' in the returns
			JsonObject gateways = sglist.getObject( "gateways" );
			if(gateways == null)
			{
				LOG.error( "deleteSGBySGList - get \"gateways\" return empty list." );
				return buildFailedResponseMsg( Status.BAD_REQUEST, 
						"Unable to delete sgs. Get /v1/sgconfig return empty 'gateways' list." );
			}
			
			// StringTokenizer skips empty tokens but does not trim, so "a,,b" yields a and b,
			// while "a, b" looks up " b" with the space and reports it as not found.
			StringTokenizer toker = new StringTokenizer(sgids, ",");
	    	while(toker.hasMoreTokens ()) 
	    	{
	    		String nextid = toker.nextToken();
	    		JsonObject sgobj = gateways.getObject( nextid );
	    		// there is nextid
	    		if( sgobj != null )
	    		{
	    			// A gateway without a jwt is skipped unless forceToDelete is true, in which
	    			// case the configured auth token authorizes the delete instead.
	    			String jwttoken = sgobj.getString( "jwt" );
	    			
	    			// are we are in forcetodelete mode?
					// if no, and jwttoken is empty, skip this id and report it as not deleted
					if(StringUtils.isEmpty( jwttoken ) && forcetodelete==false )
					{
						msg_not_deleted += ( ", "+nextid+"- jwt not found" );
						bsucc = false;
						continue;
					}
	    			
			    	String bearerjwt = "";
			    	// if forcetodelete is true is in forcetodelete mode
			    	if(forcetodelete)
			    	{
			    		bearerjwt = authtoken;
			    	}
			    	else
			    	{
			    		bearerjwt = SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken( jwttoken );
			    	}

	    			// delete nextid
			        try
			        {
			        	// Each id is deleted independently; an earlier success is kept even when a
			        	// later id fails, and the loop continues after a failure.
			        	Response delresp = deleteSGResource( buildSGPathV1("sgconfig/"+nextid), bearerjwt );
			        	if(delresp.getStatus() >= 400)
			        	{
			        		msg_not_deleted += ( ", "+nextid+" with status="+delresp.getStatus()+" msg="+ delresp.getEntity() );
			        		bsucc = false;
			        	}
			        }
			        catch ( Exception e )
			        {
			        	msg_not_deleted += ( ", "+nextid+"- with exception" );
						bsucc = false;
						// Exceptions from a single delete are recorded and logged without stopping
						// the loop; only errors outside this inner try reach the outer catch.
						LOG.error( "deleteSGBySGList() - exception when delete {} : {}", nextid, e );
			        }
	    		}
	    		else
	    		{
	    			msg_not_deleted += ( ", "+nextid+"- id not found" );
					bsucc = false;
	    		}
	    	}
			
	    	// A single failed or skipped id turns the whole reply into 400 with the combined
	    	// message; 200 with no body is returned only when all ids were deleted.
	    	if(bsucc==false)
	    	{
				return buildFailedResponseMsg( Status.BAD_REQUEST, msg_not_deleted );
	    	}
		}
		catch(Exception e)
		{
			// Catches any error outside the per-id try, including the list lookup, and reports it
			// with the fixed sgconfig message regardless of where it occurred.
			LOG.error( "deleteSGBySGList - unable to get /v1/sgconfig with Exception: {}", e );
			return buildFailedResponseMsg( Status.BAD_REQUEST, 
					"unable to get /v1/sgconfig with Exception." );
		}
		
        return Response.ok().build();
    }

    
	public String getTestSGResourceAsStreamNamelist( String pathInfo, String jwtToken ) throws Exception
    {
        // buildSGURL makes an absolute gateway URL from the /v1 path, and the result is fetched
        // with the new REST client under the supplied Authorization value.
        String sgurl = buildSGURL( pathInfo );
        LOG.debug("getTestSGResourceAsStreamNamelist - sgurl={}", sgurl);
        try (RESTClient rest = getRESTClient())
        {
            rest.setRequestHeader( "Cache-Control", "no-cache" );
            rest.setRequestHeader( "Authorization", jwtToken );
            
            int status = rest.getResource( sgurl );

			// Thrown inside the try, so the catch below wraps this AdminException into a
			// RuntimeException and its status is not passed to the caller as a status code.
			if ( status >= 400 )
			{
				LOG.error( "getTestSGResourceAsStreamNamelist() - failed GET pathInfo={}, sgurl={} with status: {}",
						pathInfo, sgurl, status );
				throw new AdminException( status, "failed to get sg resource as stream." );
			}
						
			StringBuffer strbuf = new StringBuffer();
			strbuf.append("include these streams: ").append( "\n" );
			
			byte[] data = null;
			// The response body is read as a zip archive; for entries "a.pem" and "b.pem" the
			// result is "include these streams: \na.pem\nb.pem\n".
			ZipInputStream  zipInputStream = new ZipInputStream(  rest.getResponseStream()  );
	        for ( ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry() )
	        {
	        	LOG.debug("getTestSGResourceAsStreamNamelist - entry name = {} \n", entry.getName());
	        	strbuf.append( entry.getName() ).append( "\n" );
	        	
	        	// Only the entry named norbevia.pem, matched case-insensitively, has its content
	        	// read; all other entries contribute just their names.
	        	if(entry.getName().equalsIgnoreCase( "norbevia.pem" ))
	        	{
		            int BUFFER = 2048;
	
		            int count = 0;
		            data = new byte[BUFFER];
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            
		            // Reads the current entry in 2048-byte chunks until the zip stream reports its
		            // end at -1, so the whole entry ends up in out.
		            while ((count = zipInputStream.read(data)) != -1) {
		          	  out.write(data, 0 , count);
		            }
		            
		            InputStream is = new ByteArrayInputStream(out.toByteArray());
		            // The collected bytes are decoded as UTF-8 and only logged at debug level;
		            // they are not added to the returned list.
		            String cognospem = Utils.getUtf8StringFromBytes( Utils.readFromStream( is ) );
		            LOG.debug("getTestSGResourceAsStreamNamelist - norbevia.pem content = {} \n", cognospem);
	            
			        out.close();
	        	}
	        	
		        // Closes the current entry before getNextEntry moves on, skipping any unread data
		        // of an entry that was not read.
		        zipInputStream.closeEntry();
	        }

	        // The zip stream is closed here only on success; the REST client is closed by
	        // try-with-resources in all cases.
	        zipInputStream.close();

   		   return strbuf.toString();
        }
        catch ( Exception e )
        {
			LOG.error( "getTestSGResourceAsStreamNamelist() - Exception: {}", e.getMessage());
            throw new RuntimeException( e );
        }
    }
}
