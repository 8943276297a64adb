package com.ibm.bi.admin.resources.account;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * User APIs
 * 
 */
@Path( "/users" )
@Api( value = "Users", description = "User APIs" )
public class UsersResource extends BaseAccountResource {

    // ---- endpoint paths ----
    private final String ENDPOINT_PATH_USERS_ID_CAPABILITIES = "/users/{id}/capabilities"; //$NON-NLS-1$
    private final String ENDPOINT_PATH_USERS_ID_LICENSE = "/users/{id}/license"; //$NON-NLS-1$
    private final String ENDPOINT_PATH_USERS_ID_PROFILE = "/users/{id}/profile"; //$NON-NLS-1$
    private final String ENDPOINT_PATH_USERS_ID_COPYPROFILE = "/users/{id}/copyProfile"; //$NON-NLS-1$

    /**
     * 
     * Constructor - Initialize instance variables
     * 
     * @param servletRequest
     *            the {@link HttpServletRequest} object
     * @param jaxrsRequest
     *            the JAX-RS {@link Request} object
     * @throws Exception
     */
    public UsersResource( @Context HttpServletRequest servletRequest, @Context Request jaxrsRequest ) throws Exception {
        super( servletRequest, jaxrsRequest );
    }

    // ===================================================================
    // ---- capabilities stuff ----

    /**
     * Get the capabilities of a user
     *
     * @param storeid
     *            the user's storeid
     * @return a response object with the results of get operation for user
     *         capabilities
     * @throws Exception
     */
    @GET
    @Path( "/{id}/capabilities" )
    @Produces( { "application/json" } )
    @ICapabilitiesFilter( capabilities = { "canUseCapabilitiesTool", "canUseAdministrationPortal" } )
    @ApiOperation( value = "Get capabilities of a users", notes = "Get capabilities of users based on its storeid" )
    public Response getUsersCapabilities( @ApiParam( value = "a users storeid", required = true ) @PathParam( "id" ) String storeid ) throws Exception {
        // build the enpoint property object for swagger info, the params are
        // <method type> and <path>
        EndpointProperty endPoint = new EndpointProperty( "GET", ENDPOINT_PATH_USERS_ID_CAPABILITIES ); //$NON-NLS-1$
        // The type "account" is passed so the lookup is checked against user accounts, matching
        // the other user endpoints.
        JsonObject result = getCapabilities( storeid, "account", endPoint );
        return responder.cmQueryResponse( result, false );
    }

    // ===================================================================
    // ---- license stuff ----

    /**
     * Get license level of a user.
     *
     * @param storeid
     *            the user's storeid
     * @return a response object with the results of get operation for user
     *         license level
     * @throws Exception
     */
    @GET
    @Path( "/{id}/license" )
    @Produces( { "application/json" } )
    @ICapabilitiesFilter( capabilities = { "canUseAdministrationPortal" } )
    @ApiOperation( value = "Get license level of a user", notes = "Get license level of a user based on its capability assignments" )
    public Response getRoleLicense( @ApiParam( value = "a role storeid", required = true ) @PathParam( "id" ) String storeid ) throws Exception {
        // build the endpoint property object for swagger info, the params are <method type> and <path>
        EndpointProperty endPoint = new EndpointProperty( "GET", ENDPOINT_PATH_USERS_ID_LICENSE ); //$NON-NLS-1$
        // As with capabilities, "account" is the expected type for the given storeid.
        JsonObject result = getLicenseLevel( storeid, "account", endPoint );
        return responder.cmQueryResponse( result, false );

    }

    // ===================================================================
    // ---- profile stuff ----

    /**
     * 
     * This method deletes a user profile from the session properties of a user.
     * 
     * @param storeid
     *            - storeid of user
     * @return - Response object
     * @throws Exception
     */
    @DELETE
    @Path( "/{id}/profile" )
    @ICapabilitiesFilter( capabilities = { "canUseUsersGroupsAndRolesTool" } )
    @ApiOperation( value = "Delete the profile of a user", notes = "Delete the profile of a user if it exists" )
    public Response deleteUserProfile( @ApiParam( value = "a user's storeid", required = true ) @PathParam( "id" ) String storeid ) throws Exception {
        // build the enpoint property object for swagger information.
        EndpointProperty endPoint = new EndpointProperty( "DELETE", ENDPOINT_PATH_USERS_ID_PROFILE ); //$NON-NLS-1$

        // A fresh helper is built per request and shares this resource's bus context, cm and
        // responder, so the work runs in the same request state.
        UserResourceProfileImpl profile = new UserResourceProfileImpl( biBus, cm, responder );
        // Passing "account" means an id naming any other object type gets the same 404 as an
        // unknown id.
        return profile.deleteProfile( storeid, "account", endPoint );
    }

    /**
     * This method copies user profile to the list of target users.
     * 
     * @param storeid
     *            - storeid of user
     * @param data
     *            - list of targetusers, copyPages, copyFolders user preferences
     * @return - Response object
     * @throws Exception
     */
    @POST
    @Path( "/{id}/copyProfile" )
    @ICapabilitiesFilter( capabilities = { "canUseUsersGroupsAndRolesTool" } )
    @Consumes( "application/json" )
    @ApiOperation( value = "Copy the profile of a user to other users", notes = "Copy the profile of a user to other users if it exists" + "Example of payload:\n" + "{\n" +
            "   &nbsp;&nbsp;\"" + "preferences" + "\": \"true\",\n" + "   &nbsp;&nbsp;\"" + "folders" + "\": \"true\",\n" +
            "   &nbsp;&nbsp;\"" + "pages" + "\": \"false\",\n" + "   &nbsp;&nbsp;\"" + "targetUsers" + "\": [\n" +
            "   &nbsp;&nbsp;&nbsp;&nbsp;     \"xT3BlbkxkYXA6dTpjbj10ZXN0IHVzZXI0LG91PW90dGF3YSB0ZWFt\",\n" +
            "   &nbsp;&nbsp;&nbsp;&nbsp;     \"xT3BlbkxkYXA6dTpjbj10ZXN0IHVzZXI1LG91PW90dGF3YSB0ZWFt\"\n" + "   &nbsp;&nbsp; ]\n" + "}" )
    public Response copyUserProfile( @ApiParam( value = "a user's storeid", required = true ) @PathParam( "id" ) String storeid,
            @ApiParam( value = "json payload", required = true ) JsonObject data ) throws Exception {
        // build the enpoint property object for swagger information.
        EndpointProperty endPoint = new EndpointProperty( "POST", ENDPOINT_PATH_USERS_ID_COPYPROFILE ); //$NON-NLS-1$

        // create a object and use its methods to do a bulk copy.
        UserResourceCopyProfileImpl profile = new UserResourceCopyProfileImpl( biBus, cm, responder );
        // The answer is 200 even when some or all copies fail; the per-user outcome is in the
        // body. The preferences, pages and folders flags take effect only when given as the string
        // "true".
        return profile.copyProfile( storeid, data, endPoint );
    }

}
