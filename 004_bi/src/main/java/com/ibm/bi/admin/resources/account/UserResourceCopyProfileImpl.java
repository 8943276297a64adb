package com.ibm.bi.admin.resources.account;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.resources.Responder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Copy Profile implementation
 */
public class UserResourceCopyProfileImpl extends BaseAccountResource {

    // -----constants----
    private static final String PREFERENCES = "preferences";
    private static final String FOLDERS = "folders";
    private static final String PAGES = "pages";
    private static final String TARGETUSERS = "targetUsers";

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
    public UserResourceCopyProfileImpl( BiBus biBus, ContentManager cm, Responder responder ){
        // The helper reuses the calling resource's bus context, cm and responder instead of
        // building its own from a request.
        this.biBus = biBus;
        this.cm = cm;
        this.responder = responder;
    }

    /**
     * Copy profile of a user to a list of users (target users mentioned in the payload).
     * 
     * @param storeid
     *            - storeid of the source user
     * @param data
     *            - payload with the copy options and the target users
     * @param endPoint
     *            - endPoint information
     * @return a response with the status of all the copies
     * @throws Exception
     */
    public Response copyProfile( String storeid, JsonObject data, EndpointProperty endPoint ) throws Exception {

        String userSearchPath = getSearchPath( storeid, "account", endPoint );

        // prepare all the options that needs to be set during bulk copy
        Map<String, Boolean> options = prepareOptionsForBulkCopy( data );

        // load target users into a list
        List<String> listOfTargetUsers = loadTargetUsersFromJson( data );

        // Start copying to multiple users.
        Response response = copyProfileToTargetUsers( userSearchPath, listOfTargetUsers, options, endPoint );

        return response;
    }

    /**
     * Copy Profile of a user to a list of target users provided in the entity body.
     * 
     * @param sourceAccountPath
     *            - searchPath of source account from which profile needs to be copied.
     * @param listOfTargetUsers
     *            - list of target users (storeIDs)
     * @param options
     *            - a repository of all session objects like preference, folders etc. to be copied in one go.
     * @param endPoint
     *            - endPoint information
     * @return an response json including status of all the copies
     */
    private Response copyProfileToTargetUsers( String sourceAccountPath, List<String> listOfTargetUsers,
            Map<String, Boolean> options, EndpointProperty endPoint ) {

        JsonObject response = new JsonObject();
        JsonArray failedList = new JsonArray();
        JsonArray succesList = new JsonArray();

        // Each target is handled on its own. A failure is recorded and the loop continues, and
        // nothing already copied is undone. A duplicated id is copied twice and counted twice.
        for( String storeId : listOfTargetUsers ) {

            try {

                // load account searchPaths.
                String targetAccountPath = getSearchPath( storeId, "account", endPoint );

                cm.copyAccountProfile( sourceAccountPath, targetAccountPath, options, endPoint );

                // copy was successful, prepare success response json for a user.
                JsonObject succeeded = new JsonObject();
                succeeded.put( "storeId", storeId );
                succeeded.put( "message", "copy successful" );
                // copyStatus is the string "true" or "false", not a JSON boolean.
                succeeded.put( "copyStatus", "true" );

                // Add the prepared succeeded JSONObject to the JSONArray
                succesList.add( succeeded );

            } catch( Exception e ) {

                // copy failed, prepare a failed response for this user
                JsonObject failed = new JsonObject();
                failed.put( "storeId", storeId );
                // This is taken from the exception and may be null if the exception carries no
                // message.
                failed.put( "message", e.getLocalizedMessage() );
                failed.put( "copyStatus", "false" );

                // Add the prepared JSONObject to the JSONArray
                failedList.add( failed );
            }
        }

        // prepare the response array of success and failed JsonObjects.
        response.put( "succeded", succesList.size() );
        response.put( "failed", failedList.size() );
        response.put( "succesList", succesList );
        response.put( "failedList", failedList );

        // The status is always 200, even when every copy failed, so callers must read "failed" and
        // "failedList". The body is sent as a serialized string.
        return biBus.getContext().saveState( Response.status( Response.Status.OK ).entity( response.toString() ) ).build();
    }

    /**
     * This method loads the target users details from the entity body of the POST method. If there is one user that is
     * incorrect or having DB issues, the for loop will simply fail that particular user's entry and move on to the next
     * user. So, there is no need to valid the userIDs.
     * 
     * @param data
     *            - entity-body
     * @return list of target' users
     */
    @SuppressWarnings( "unchecked" )
    private List<String> loadTargetUsersFromJson( JsonObject data ) {

        JsonArray usersInPayLoad = data.getArray( TARGETUSERS );

        // The ids are taken as given, with no validation or de-duplication; bad ids surface later
        // as per-user failures.
        List<String> targetUsers = usersInPayLoad.items( String.class );

        return targetUsers;

    }

    /**
     * This method prepares the map of values of options to the model based on the fields preferences, pages and
     * folders.
     * 
     * @param data
     *            - json with all the mentioned fields.
     * @return a Map including <folders, boolean>, <pages, boolean>, <preferences, boolean>.
     */
    private Map<String, Boolean> prepareOptionsForBulkCopy( JsonObject data ) {

        // read boolean flags for copyPageSession, copyFolderSession and copyUserPreferences.
        boolean preferences = "true".equals( data.get( PREFERENCES ) );
        boolean pages = "true".equals( data.get( PAGES ) );
        boolean folders = "true".equals( data.get( FOLDERS ) );

        // prepare options repositary.
        Map<String, Boolean> options = new HashMap<String, Boolean>();

        // prepare model properties for bulk copy options.
        options.put( FOLDERS, folders );
        options.put( PAGES, pages );
        options.put( PREFERENCES, preferences );

        return options;
    }

}
