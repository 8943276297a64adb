package com.ibm.bi.admin.resources.account;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.resources.Responder;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.BiBus;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User - Profile API implementation
 */
public class UserResourceProfileImpl extends BaseAccountResource {

    // -----cons----
    private static final Logger LOG = LoggerFactory.getLogger( UserResourceProfileImpl.class );

    /**
     * Constructor
     * 
     * @param biBus
     *            - bi-bus context info
     * @param cm
     *            - content manager
     * @param responder
     *            - the default responder for this endpoint
     */
    public UserResourceProfileImpl( BiBus biBus, ContentManager cm, Responder responder ){
        this.biBus = biBus;
        this.cm = cm;
        this.responder = responder;
    }

    // =====================

    /**
     * 
     * This method removes user profile from the session properties of a user.
     * 
     * @param storeid
     *            - storeid of user
     * @param objType
     *            - expected type of the object
     * @param endPoint
     *            - endPoint info for error handling
     * 
     * @return - Response object
     * @throws Exception
     */
    public Response deleteProfile( String storeid, String objType, EndpointProperty endPoint ) throws Exception {

        String userSearchPath = getSearchPath( storeid, objType, endPoint );

        // A null path covers both an unknown storeid and an object of another type; both answer
        // 404 with INVALID_OBJECT_ID.
        if( userSearchPath == null ) {

            // User with given searchPath does not exist.
            JsonObject errorInJson = prepareErrorMessage( MessageKeys.INVALID_OBJECT_ID, storeid );
            // The error object is serialized to a string before it is set as the entity.
            return biBus.getContext().saveState( Response.status( Response.Status.NOT_FOUND ).entity( errorInJson.toString() ) ).build();
        }

        // check if user profile exists or not, then proceed with deleting the profile.
        if( checkIfProfileExists( userSearchPath, endPoint ) ) {

            cm.deleteAccountProfile( userSearchPath, endPoint );
            return responder.noContent();

        } else {

            // user with given store id does not have a profile.
            JsonObject errorInJson = prepareErrorMessage( MessageKeys.NO_PROFILE_FOUND );
            return biBus.getContext().saveState( Response.status( Response.Status.NOT_FOUND ).entity( errorInJson.toString() ) ).build();
        }
    }

    /**
     * returns the search path of the object with the given type
     * 
     * @param storeid
     *            - storeID of the user
     * @param objType
     *            - expected type of the object
     * @param endPoint
     *            - endPoint information for the swagger card
     * @return searchPath - searchPath of the object if its of objType
     * @throws Exception
     */
    @Override
    public String getSearchPath( String storeid, String objType, EndpointProperty endPoint ) throws Exception {
        String path = PathBuilder.fromId( storeid );
        FieldsQueryParam fields = new FieldsQueryParam( "searchPath", null );

        JsonObject result = cm.query( path, fields, false, false, endPoint );
        JsonArray objects = (JsonArray) result.get( "objects" );

        // Any failure in this block returns null instead of throwing. Cases include a missing
        // "objects" array, an empty result (get(0) throws), or a missing "type". Only an exception
        // from the query itself propagates.
        try {

            JsonObject object = (JsonObject) objects.get( 0 );
            // An object whose type differs from objType is treated like a missing one, so callers
            // cannot tell the two apart.
            if( !object.get( "type" ).equals( objType ) ) {
                return null;
            } else {

                return (String) object.get( "searchPath" );
            }

        } catch( Exception e ) {

            LOG.error( e.getMessage() );
        }

        return null;
    }

    /**
     * Returns true if creationTime is not null, meaning profile exists.
     * 
     * @param userSearchPath
     *            search path of user object
     * @param endPoint
     *            endPoint information for the swagger card
     * @return boolean
     * @throws Exception
     */
    @SuppressWarnings( "unchecked" )
    private Boolean checkIfProfileExists( String userSearchPath, EndpointProperty endPoint ) throws Exception {
        Boolean result = false;

        // request to get creation time for profile obj
        JsonArray cmOptions = new JsonArray();
        cmOptions.add( "creationTime" );
        JsonObject userPrefQueryResult = cm.query( userSearchPath, cmOptions, null, false, endPoint );

        // Validate creation time
        if( ( userPrefQueryResult != null ) && !userPrefQueryResult.isEmpty() ) {

            // result is false at this point, so false is what comes back when no creationTime is
            // found.
            return validateProfile( userPrefQueryResult, result );
        }

        return result;
    }

    /**
     * Returns true if any queried object has a non-empty creationTime, otherwise the given default.
     * 
     * @param userPrefQueryResult
     *            - query result holding the objects
     * @param result
     *            - value returned when no creationTime is found
     */
    private Boolean validateProfile( JsonObject userPrefQueryResult, Boolean result ) {
        JsonArray userPrefArray = (JsonArray) userPrefQueryResult.get( "objects" );
        if( userPrefArray != null ) {
            // One object with a non-empty creationTime is enough. An empty string counts as
            // absent, the same as null.
            for( JsonObject option : userPrefArray.items( JsonObject.class ) ) {
                String creationTime = (String) option.get( "creationTime" );

                if( ( creationTime != null ) && !creationTime.isEmpty() ) {

                    // user has a profile
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * prepares a generic message template with 0 arguments
     * 
     * @param messageKey
     *            - IMessageKey (MessageKeys)
     * @return JSONObject
     */
    private JsonObject prepareErrorMessage( IMessageKey.Param0 messageKey ) {

        Message errorMessage = new Message( messageKey );
        return getErrorInJSON( errorMessage );
    }

    /**
     * The one-argument variant puts obj, here the storeid, into the message.
     */
    private JsonObject prepareErrorMessage( IMessageKey.Param1 messageKey, String obj ) {

        Message errorMessage = new Message( messageKey, obj );
        return getErrorInJSON( errorMessage );
    }

    /**
     * Returns error message in JSON form
     * 
     * @param errorMessage
     *            - error which needs to be inserted in the message
     * @return error in JSON
     */
    private JsonObject getErrorInJSON( Message errorMessage ) {

        JsonObject jsonError = new JsonObject();
        // Error bodies always carry the localized text under the single key "error".
        jsonError.put( "error", errorMessage.getLocalizedMessage() );

        return jsonError;
    }
}
