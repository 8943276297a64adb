package com.ibm.bi.admin.resources.account;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.resources.Responder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.ibm.bi.soap.restful.PathBuilder;
import com.ibm.bi.soap.services.SoapException;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role - User profile settings API
 */
@Path( "/roles/{id}/user_profile_settings" )
@Api( value = "Roles", description = "Role user profile settings APIs" )
public class UserProfileSettings extends BaseAccountResource {

    // ---- logger ----
    private static final Logger LOG = LoggerFactory.getLogger( UserProfileSettings.class );

    private static final String USER_PROFILE_SETTINGS = "userProfileSettings"; //$NON-NLS-1$

    private final String ENDPOINT_PATH_ROLES_ID_USER_PROFILE_SETTINGS = "/roles/{id}/user_profile_settings";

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
    public UserProfileSettings( @Context HttpServletRequest servletRequest, @Context Request jaxrsRequest ) throws Exception {
        super( servletRequest, jaxrsRequest );
    }

    /**
     *
     * Default constructor for infrastructure to initialize instance variables.
     * Must be followed by set (<em>super</em>) methods for instance variables.
     */
    public UserProfileSettings(){
        super();
    }

    /**
     * Get the user profile settings for a role
     *
     * @param storeId
     *            the role's storeid
     * @param fieldsForSwagger
     *            (not used) "fields" to populate the swagger query parameters
     * @return a response object with the results of get operation for user
     *         profile settings
     * @throws Exception
     */
    @GET
    @Produces( "application/json" )
    @ApiOperation( "Get user profile settings of a role" )
    public Response getUserProfileSettings( @ApiParam( "a role id" ) @PathParam( "id" ) String storeId,
            @ApiParam( "settings to return" ) @QueryParam( "fields" ) String fieldsForSwagger ) throws Exception {

        // build the enpoint property object for swagger info, the params are
        // <method type> and <path>
        EndpointProperty endPoint = new EndpointProperty( "GET", ENDPOINT_PATH_ROLES_ID_USER_PROFILE_SETTINGS );

        JsonObject queryResult = cm.query( PathBuilder.fromId( storeId ), new JsonArray( USER_PROFILE_SETTINGS ), null, true, endPoint );

        JsonArray objects = queryResult.getArray( "objects" );

        if( objects.isEmpty() ) {
            return responder.cmQueryResponse( queryResult, true );
        }

        // Only the first returned object is used.
        JsonObject settings = objects.getObject( 0 ).getObject( USER_PROFILE_SETTINGS );

        // If the role has no settings, an empty object is returned and the filters are skipped.
        if( settings == null ) {
            settings = new JsonObject();
        } else {

            // apply filters
            settings = filterProfileSettings( queryParams.getStringArray( "fields" ), settings );
        }

        Response.ResponseBuilder builder = Response.ok( settings );
        // If the query result carries a cacheValidator, it becomes the ETag; otherwise no tag is
        // set.
        String cacheValidator = queryResult.getString( "cacheValidator" );

        if( cacheValidator != null ) {
            EntityTag etag = new EntityTag( cacheValidator );
            builder.tag( etag );
        }

        builder.cacheControl( Responder.createCC() );

        return biBus.getContext().saveState( builder ).build();
    }

    // =================
    // DELETE

    /**
     * Delete keys of user profile settings, returns keys that were removed.
     * 
     * @param storeId
     *            - storeId of the Role
     * @param fieldsForSwagger
     *            - (not used) "fields" to populate the swagger query parameters
     * @return Response object
     * @throws Exception
     */
    @DELETE
    @Produces( "application/json" )
    @ICapabilitiesFilter( capabilities = { "canUseUsersGroupsAndRolesTool" } )
    @ApiOperation( "Delete user profile settings of a role" )
    @ApiResponses( value = {
            @ApiResponse( code = 200, message = "OK" ),
            @ApiResponse( code = 400, message = "Bad Request" ),
            @ApiResponse( code = 403, message = "Forbidden" ),
            @ApiResponse( code = 409, message = "Conflict" ),
            @ApiResponse( code = 404, message = "Not found" ),
            @ApiResponse( code = 500, message = "Server internal error" ) } )
    public Response deleteUserProfileSettings( @ApiParam( value = "a role id", required = true ) @PathParam( "id" ) String storeId,
            @ApiParam( value = "Fields to delete", required = true ) @QueryParam( "fields" ) String fieldsForSwagger )
            throws Exception {

        // If "fields" is absent the request is rejected with 400 before any query is made.
        String[] keysToDelete = queryParams.getStringArray( "fields" );

        // "fields" is mandatory for the DELETE operation
        if( keysToDelete == null ) {
            return buildFailedResponseMsg( Response.Status.BAD_REQUEST,
                    new Message( MessageKeys.MISSING_VALUE, "fields" ).toString() );
        }

        JsonObject response;

        try {

            // build the enpoint property object for swagger info, the params are
            // <method type> and <path>
            EndpointProperty endPoint = new EndpointProperty( "DELETE", ENDPOINT_PATH_ROLES_ID_USER_PROFILE_SETTINGS );

            JsonObject queryResult = cm.query( PathBuilder.fromId( storeId ), new JsonArray( USER_PROFILE_SETTINGS, "searchPath" ),
                    null, true, endPoint );

            JsonArray objects = queryResult.getArray( "objects" );

            if( objects.isEmpty() ) {
                return Response.status( Response.Status.NOT_FOUND ).build();
            }

            JsonObject role = objects.getObject( 0 );

            if( !isSupportedObject( role.getString( "searchPath" ) ) ) {
                return Response.status( Response.Status.BAD_REQUEST ).build();
            }

            // the searchpath is not needed in the update payload
            role.remove( "searchPath" );

            // This is the same object as role, so removing keys from settings also changes role
            // before it is re-put below.
            JsonObject settings = objects.getObject( 0 ).getObject( USER_PROFILE_SETTINGS );

            // A role with no settings, or an empty settings object, answers 404 before any update
            // is sent.
            if( settings == null || settings.isEmpty() ) {

                return Response.status( Response.Status.NOT_FOUND ).build();
            } else {

                // loop through the settings and see which keys need to be deleted
                JsonArray keysRemoved = new JsonArray();

                // Keys not present are ignored, and a duplicate key is reported only once. The
                // update below is sent even when no key was removed.
                for( String key : keysToDelete ) {

                    if( settings.containsKey( key ) ) {

                        settings.remove( key );
                        keysRemoved.add( key );
                    }
                }

                response = new JsonObject();
                response.put( "keysRemoved", keysRemoved );

                // add the updated sub-set of user settings to the payload for an update
                role.put( USER_PROFILE_SETTINGS, settings );

                // send an update call to remove the keys in the settings
                cm.update( storeId, "role", role, endPoint );

            }

        } catch( SoapException se ) {
            // A SoapException goes through handleKnownCMErrors; any other exception becomes a 500
            // with no body.
            LOG.error( "SoapException while performing cm operation : ", se ); //$NON-NLS-1$
            return handleKnownCMErrors( se );
        } catch( Exception e ) {
            LOG.error( "deleteUserProfileSettings() - Unable to delete  user profile setting of the role" + " exception: {}", e );
            return Response.status( Response.Status.INTERNAL_SERVER_ERROR ).build();
        }

        // response is always set here, because every branch that leaves it unset returns early.
        return Response.status( Response.Status.OK ).entity( response ).build();
    }

    /**
     * Update a role's user profile settings
     *
     * @param storeId
     *            the role's storeid
     * @param data
     *            The modified Settings JSON object for partial updates.
     * @return a response object with the results of the update operation for the
     *         user profile settings
     * @throws Exception
     */
    @PUT
    @Consumes( "application/json" )
    @ICapabilitiesFilter( capabilities = { "canUseUsersGroupsAndRolesTool" } )
    @ApiOperation( "Update user profile settings of a role" )
    public Response updateUserProfileSettings( @ApiParam( "a role id" ) @PathParam( "id" ) String storeId, @ApiParam( "user profile settings" ) JsonObject data )
            throws Exception {

        // build the enpoint property object for swagger infor, the params are <method type> and <path>
        EndpointProperty endPoint = new EndpointProperty( "PUT", ENDPOINT_PATH_ROLES_ID_USER_PROFILE_SETTINGS );

        JsonObject queryResult = cm.query( PathBuilder.fromId( storeId ), new JsonArray( USER_PROFILE_SETTINGS, "searchPath" ), null, false, endPoint );

        JsonArray objects = queryResult.getArray( "objects" );

        if( objects.isEmpty() ) {
            return Response.status( Response.Status.NOT_FOUND ).build();
        }

        JsonObject role = objects.getObject( 0 );

        if( !isSupportedObject( role.getString( "searchPath" ) ) ) {
            return Response.status( Response.Status.BAD_REQUEST ).build();
        }

        // searchPath was only read for the check above and is left out of the update payload.
        role.remove( "searchPath" );

        // settings is the object held inside role, so mergeSettings below edits the update payload
        // directly.
        JsonObject settings = role.getObject( USER_PROFILE_SETTINGS );

        if( settings == null ) {
            // create new set of settings
            settings = new JsonObject();
            role.put( USER_PROFILE_SETTINGS, settings );
        }

        mergeSettings( settings, data );

        // When the merge leaves no keys, the property is sent as null rather than as an empty
        // object.
        if( settings.isEmpty() ) {
            role.put( USER_PROFILE_SETTINGS, null );
        }

        JsonObject updateResult = cm.update( storeId, "role", role, endPoint );

        return responder.cmUpdateResponse( updateResult );
    }

    /**
     * Check whether the given searchPath can use this endpoint.
     *
     * @param searchPath
     *            - CM role searchPath
     * @return is this searchPath supported
     */
    private boolean isSupportedObject( String searchPath ) {

        // A null searchPath throws NullPointerException here. Only a role under
        // "/configuration/role" or a "CAMID(" path that passes the check below is accepted; DELETE
        // and PUT answer 400 for anything else.
        if( searchPath.startsWith( "/configuration/role" ) ) { //$NON-NLS-1$
            return true;
        }

        if( searchPath.startsWith( "CAMID(" ) && searchPath.length() >= 10 ) { //$NON-NLS-1$

            // Index 6 is the first character after "CAMID(", so a colon at index 7 means exactly
            // one character sits between the parenthesis and the colon. The length check keeps
            // index 7 in range.
            return searchPath.charAt( 7 ) == ':';
        }

        return false;
    }

    /**
     * Merge the user profile settings to the existing JSONObject
     *
     * Null values will cause the keys of the JSON to be removed from storage.
     *
     * @param settings
     *            the JsonObject node to store the or modify settings in.
     * @param updateData
     *            the partial or complete data to store. Keys with null values
     *            will be removed from the settings.
     */
    public static void mergeSettings( JsonObject settings, JsonObject updateData ) {
        // This is a shallow, top-level merge: a nested object in updateData replaces the stored
        // one whole. Example: settings {"a":1,"b":2} merged with {"b":null,"c":3} gives
        // {"a":1,"c":3}. A null updateData throws NullPointerException.
        for( Map.Entry<String, Object> entry : updateData.entrySet() ) {

            if( entry.getValue() == null ) {
                settings.remove( entry.getKey() );
            } else {
                settings.put( entry.getKey(), entry.getValue() );
            }
        }
    }

    /**
     * Filter the user profile settings to the existing JSONObject
     *
     * @param filters
     *            glob style filter strings that exact match, or end with a
     *            wildcard.
     * @param settings
     *            the original set of User profile settings.
     * @return the filtered set of settings.
     */
    public static JsonObject filterProfileSettings( String[] filters, JsonObject settings ) {

        // With no settings there is nothing to match, so the filters are not even parsed.
        if( settings.isEmpty() ) {
            return settings;
        }

        ArrayList<String> exactMatch = new ArrayList<String>();
        ArrayList<String> prefixMatch = new ArrayList<String>();

        // A null filter list, a lone "*" or only empty strings all return the settings unfiltered.
        // For example, ["*"] gives back every setting.
        if( !prepareFilters( filters, exactMatch, prefixMatch ) ) {
            return settings;
        }

        JsonObject result = new JsonObject();

        // exact matches are removed from the settings so that the prefix
        // search below does not visit them again
        for( String filter : exactMatch ) {

            // This removes matched keys from the caller's settings object, not from a copy.
            // Because they are removed, a key that is also covered by a prefix filter is not added
            // twice, and a repeated exact filter finds nothing the second time.
            Object value = settings.remove( filter );

            if( value != null ) {
                result.put( filter, value );
            }

        }

        // prefix filters are checked linearly against every remaining key
        if( !prefixMatch.isEmpty() ) {

            for( Map.Entry<String, Object> entry : settings.entrySet() ) {

                for( String prefix : prefixMatch ) {

                    // There is no break, so a key matching several prefixes is put several times
                    // with the same value. The result still holds it once.
                    if( entry.getKey().startsWith( prefix ) ) {
                        result.put( entry.getKey(), entry.getValue() );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sort the filters by simple exact matching and prefix matching in a data
     * structure
     *
     * @param filters
     *            user given filters, both prefix and exact
     * @param exactMatch
     *            storage for exact matching
     * @param prefixMatch
     *            storage for prefix matching
     * @return the success of adding filters. True if one or more non-trivial
     *         filters were added; false if the filters list is null, holds a
     *         lone '*' or no usable filter.
     */
    private static boolean prepareFilters( String[] filters, ArrayList<String> exactMatch, ArrayList<String> prefixMatch ) {

        // treat a null filter set as a no-op
        if( filters == null ) {
            return false;
        }

        for( String filter : filters ) {

            // A null element in the array throws NullPointerException here.
            int length = filter.length();

            if( length == 0 ) {
                continue;
            }

            if( filter.charAt( length - 1 ) == '*' ) {

                // A lone "*" aborts the whole list, even if valid filters came before it, so the
                // caller returns everything.
                if( length == 1 ) {
                    // the '*' would perform no operation, consider this filter invalid
                    return false;
                }

                // Only a trailing "*" makes a prefix: "ui.*" becomes prefix "ui.". A "*" anywhere
                // else is matched literally as part of an exact key.
                prefixMatch.add( filter.substring( 0, length - 1 ) );

            } else {
                exactMatch.add( filter );
            }
        }

        // Empty strings are skipped, so a list holding only empty strings counts as no usable
        // filter.
        return !prefixMatch.isEmpty() || !exactMatch.isEmpty();
    }
}
