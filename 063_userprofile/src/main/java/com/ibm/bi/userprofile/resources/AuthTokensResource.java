package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapException;
import com.ibm.bi.userprofile.swaggerStubs.login.LogonPrompt;
import com.ibm.bi.userprofile.utilities.CAMCredentialParser;
import com.ibm.bi.userprofile.utilities.CryptoUtils;
import com.ibm.bi.userprofile.utilities.LoginSoapContext;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get user auth tokens resource.
 */
@Path("/users/~/namespaces/tokens")
@Api(value = "/users/~/namespaces/tokens", description = "Operations to manage a user's authentication tokens")
public class AuthTokensResource extends LogonBaseResource
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthTokensResource.class);

    public static final String CAM_NAMESPACE = "CAMNamespace";
    public static final String CAM_RESOURCE = "resource";

    /** Minimal properties to fetch with the /tokens GET request */
    private static final String[] DEFAULT_PROPERTIES = new String[]{"storeID", "searchPath"};

    private CryptoUtils cryptoUtils;

    /**
     * Passed on to each CAMCredentialParser created in getCAMCredential. When it is null, the
     * parser keeps its own default.
     */
    void setCryptoUtilsForTest(CryptoUtils cu){
       this.cryptoUtils = cu;
    }

    /**
     * Initializes an AuthTokensResource for a GET request.
     *
     * @param servletRequest request info
     * @throws Exception if anything goes wrong.
     */
    public AuthTokensResource( @Context HttpServletRequest servletRequest )
            throws Exception
    {
        super(servletRequest, new LoginSoapContext(servletRequest));
    }

    /**
     * Initializes an AuthTokensResource for a GET request.
     *
     * @param servletRequest request info
     * @param servletResponse response info
     * @param bus the bus
     * @param context the login soap context
     * @throws Exception if anything goes wrong
     */
    public AuthTokensResource( HttpServletRequest servletRequest, HttpServletResponse servletResponse, BiBus bus,
            LoginSoapContext context ) throws Exception
            {
        super( servletRequest, servletResponse, bus, context );
            }

    /**
     * Given a namespace ID, and optionally a resource, return the current user's auth token for that
     * namespace, or prompt logon if needed.
     *
     * @param namespaceId the namespace ID
     * @param resource the URI for which the auth token is to be used
     * @return response containing the user's auth token as JSON
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieves user's authentication tokens in the given namespace.")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Returns namespace tokens"),
            @ApiResponse(code = 441, message = "Authentication required", response=LogonPrompt.class)
    }) 
    public javax.ws.rs.core.Response doGetNamespaceTokens(
            @ApiParam(name = "namespaceId", value = "Namespace ID", required = true )
            @QueryParam("namespaceId") String namespaceId,
            @ApiParam(name = "resource", value = "The resource for which to obtain an auth token", required = false )
            @QueryParam("resource") String resource) throws Exception
            {
        disableHttpCaching();

        // The action and form fields are put on the context before queryCM. That query is what
        // carries them, and the credential is read back from the context afterwards.
        setCamAction( LoginSoapContext.CAMAction.generateCredential);
        // Only namespaceId is decoded; resource is forwarded as received. A null resource adds no
        // form field at all.
        context.addFormFieldVar( CAM_NAMESPACE, decodeValue(namespaceId));
        if ( resource != null )
        {
            context.addFormFieldVar( CAM_RESOURCE, resource);
        }
        try {
            JsonArray results = queryCM(CURRENT_USER, DEFAULT_PROPERTIES);
            Response resp = makeCredentialResponse(results);

            return resp;

        } catch (SoapException e){
            // Only this error code becomes a normal response, carrying the exception's own status
            // and message. Every other SoapException propagates to the caller.
            if("camAuthSystemRecoverable".equals(e.getErrorCode())){
                return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
            } else {
                throw e;
            }
        }
            }

    /**
     * Create response with auth tokens.
     *
     * @param results the CM query results for the current user
     * @return 200 response with an auth token or 500 if an auth token wasn't found
     * @throws Exception if anything goes wrong
     */
    Response makeCredentialResponse(JsonArray results) throws Exception {

        // Null results and a wrong result count are only logged here. Both fall through to the 500
        // response at the end.
        if( results == null){
            LOGGER.error("Unexpected CM response: results is null");
        }
        else if ( results.size() != 1){
            LOGGER.error("Unexpected CM response: results count is " + results.size());
        }

        if ( results != null && results.size() == 1){
            // The user row is only logged. The returned token comes from the login context, not
            // from the query results.
            JsonObject user = (JsonObject) results.get(0);
            LOGGER.trace("user is: " + user );
              try {
                  JsonObject credential = getCAMCredential();
                  // saveState is applied to both success and failure builders, so context state is
                  // written on every path.
                  return context.saveState( Response.ok(credential)).build();
              } catch ( Exception e){
                  LOGGER.error("CAMCredential is not valid; creating INTERNAL_SERVER_ERROR response",e);
                  return context.saveState( Response.status(Response.Status.INTERNAL_SERVER_ERROR)).entity("something went wrong").build();
             }
        }
        LOGGER.info("Creating INTERNAL_SERVER_ERROR response");
        return context.saveState( Response.status(Response.Status.INTERNAL_SERVER_ERROR)).entity("something went wrong").build();
    }

    /**
     * Fetch CAMCredential from login context, validate it and return as JSON
     *
     * @return CAMCredential cookie
     * @throws Exception if anything goes wrong.
     */
    JsonObject getCAMCredential() throws Exception
    {
        String credentialStr = ((LoginSoapContext) context).getCAMCredential();
        CAMCredentialParser credentialParser = new CAMCredentialParser();
        if ( cryptoUtils != null ){
            credentialParser.setCryptoUtilsForTest(cryptoUtils);
        }
        return credentialParser.parse(credentialStr);
    }

}
