/*
 * Implements ClientService on top of a BiBus handle, turning each call into a Content Manager SOAP
 * request and returning the outcome as a JSON string. Paths or store ids are first passed through
 * getSearchPath (AdminUtil.formatSearchPath), except in queryObjectWithOptions, which sends its
 * path unchanged. Query results are serialized by the shared JsonEngine and wrapped by
 * AdminUtil.queryResultWrapper, while add, update and delete results are reduced to a status code.
 * Every failure inside a call is rethrown as an AdminException wrapping the cause.
 */
package com.ibm.bi.admin.commons.contentclient;

import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.json.JsonEngineFactory;
import com.ibm.bi.admin.commons.utilities.AdminUtil;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ContentManager;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoapBridgeClient implements ClientService {

    /**
     * Matches either "i" followed by exactly 32 uppercase letters or digits, or "xO" followed by
     * one or more letters or digits and a closing underscore; isStoreID uses matches(), so the
     * whole string must fit.
     */
    public static final String STOREID_PATTERN = "(i[A-Z0-9]{32}|xO[a-zA-Z0-9]+_)";
    private static Pattern ID_PATTERN = Pattern.compile( STOREID_PATTERN );

    private static final Logger logger = LoggerFactory.getLogger( SoapBridgeClient.class );
    private int ADMIN_SOAP_REQUEST_TIMEOUT = 30000;

    // JSON support
    protected JsonEngine jsonEngine = JsonEngineFactory.getDefaultEngine();

    /**
     * True only when the entire id fits STOREID_PATTERN, so a store id inside a longer search path
     * such as storeID("...") gives false.
     */
    protected boolean isStoreID( final String id ) {
        return ID_PATTERN.matcher( id ).matches();
    }

    protected JsonEngine getJsonEngine() {
        return jsonEngine;
    }

    /**
     * Property list asking Content Manager for objectClass plus every other property, shared by
     * get and queryObjects.
     */
    protected static final List<String> ALLPROPERTIES = new ArrayList( Arrays.asList( "objectClass", "*" ) );

    protected HttpServletResponse response;

    private BiBus biBus = null;

    public SoapBridgeClient( BiBus bibus ) {
        this.biBus = bibus;
    }

    @Override
    @Deprecated
    public String get( final String searchPath ) {
        String calSearchPath = getSearchPath( searchPath );
        String retJson = null;
        try {
            JsonArray result = (JsonArray) getContentManager().query( calSearchPath, ALLPROPERTIES, null, null );

            // The raw JsonArray is serialized by the engine and then wrapped by
            // AdminUtil.queryResultWrapper, the same shape queryObjects and queryObjectWithOptions
            // return.
            retJson = AdminUtil.queryResultWrapper( getJsonEngine().toJson( result ) );
        } catch( Exception e ) {
            // Any failure, including a result that is not a JsonArray, becomes an AdminException
            // with the INTERNAL_ERROR message key.
            throw new AdminException( e );
        }
        return retJson;
    }

    public String getSearchPath( String searchPathorID ) {
        return AdminUtil.formatSearchPath( searchPathorID );
    }

    @Override
    public String post( String content, String pathOrStoreid ) {

        String calSearchPath = null;
        calSearchPath = getSearchPath( pathOrStoreid );
        JsonObject options = new JsonObject();
        options.put( "ignoreInvalidObjectReference", "false" );
        options.put( "updateAction", "fail" );
        List<String> retPros = new ArrayList<String>();
        retPros.add( "storeID" );
        options.put( "returnProperties", retPros );
        Reader reader = new StringReader( content );
        List ret = null;
        try {
            // The content is parsed as a single JSON value and sent as the only element of the
            // list, with the formatted path as the add target.
            Object object = new JsonParser( DefaultJsonFactory.instance ).parse( reader );
            List objects = new ArrayList( 1 );
            objects.add( object );
            ret = getContentManager().add( calSearchPath, objects, options );
            JsonObject result = wrapResult( ret );
            return getJsonEngine().toJson( result );
        } catch( Exception e ) {
            throw new AdminException( e );
        }
    }

    public ContentManager getContentManager() {
        return biBus.contentManager;
    }

    /**
     * Takes the first entry of a Content Manager result, casts it to JsonObject and adds a status
     * field in place: 200 when it has an id key, otherwise 410, so {"id":"x"} becomes
     * {"id":"x","status":200}.
     */
    private JsonObject wrapResult( List ret ) {

        JsonObject result = (JsonObject) ret.get( 0 );
        if ( result.containsKey( "id" ) ) {
            result.put( "status", Response.Status.OK.getStatusCode() );
        } else {
            // SOAP CM will always return a new entry assigned with an id. Client side expects 200 as results, so if no
            // id 410 is returned
            result.put( "status", Response.Status.GONE.getStatusCode() );
        }
        return result;
    }

    @Override
    public String delete( String pathOrStoreID ) {

        String searchPathFromId = getSearchPath( pathOrStoreID );

        return doCmDelete( searchPathFromId );
    }

    @Override
    public String deleteBySearchPath( String searchPath ) {
        return doCmDelete( searchPath );
    }

    // delete pass in search path
    private String doCmDelete( String searchPath ) {
        // Deletes one object, given as a search path, and reports the outcome as a JSON map whose
        // only field is status.
        List objects = new ArrayList();
        objects.add( searchPath );
        Map ret = DefaultJsonFactory.instance.createObject();
        Map options = DefaultJsonFactory.instance.createObject();
        // forced, recursive delete so that the object's children are removed as well
        options.put( "force", "true" );
        options.put( "recursive", "true" );
        try {
            // The call returns the number of objects removed; 1 or more maps to 200 and 0 to 404,
            // so a delete that removed nothing yields {"status":404}.
            long number = (Long) getContentManager().delete( objects, options );
            if ( number >= 1 ) {
                ret.put( "status", Response.Status.OK.getStatusCode() );
            } else {
                ret.put( "status", Response.Status.NOT_FOUND.getStatusCode() );
            }
        } catch( Exception e ) {
            throw new AdminException( e );
        }

        return getJsonEngine().toJson( ret );
    }

    @Override
    public void head( final Map<String, String> searchPathOrID ) {
    }

    @Override
    public String put( String content, String pathOrID ) {
        String calSearchPath = null;
        calSearchPath = getSearchPath( pathOrID );
        List objects = new ArrayList();
        List ret = null;
        try {
            // The searchPath property is set to the formatted path, replacing any searchPath
            // already in the content, and the text is parsed again with JsonParser so update gets
            // the same object kind the other calls use.
            JSONObject jsonContent = new JSONObject( content );
            jsonContent.put( "searchPath", calSearchPath );

            Reader reader = new StringReader( jsonContent.toString() );
            Object object1 = new JsonParser( DefaultJsonFactory.instance ).parse( reader );
            Map options = DefaultJsonFactory.instance.createObject();
            options.put( "updateTenantIDRecursive", false );
            objects.add( object1 );
            ret = (List) getContentManager().update( objects, options );
        } catch( Exception e ) {
            throw new AdminException( e );
        }

        return getJsonEngine().toJson( wrapResult( ret ) );

    }

    /**
     * Builds storeID("<id>") from a raw id; for id i123 the result is storeID("i123").
     */
    protected static String getSearchPathFromId( String id ) {
        StringBuilder buf = new StringBuilder();
        buf.append( "storeID(" ).append( "\"" ).append( id ).append( "\"" ).append( ")" );
        return buf.toString();
    }

    @Override
    public String queryObjects( String searchPath, int skipObjects, int maxObjects ) {
        String calSearchPath = getSearchPath( searchPath );

        // Paging goes to Content Manager as the maxObjects and skipObjects options; for example
        // skipObjects 20 with maxObjects 10 asks for up to ten objects after the first twenty.
        Map options = DefaultJsonFactory.instance.createObject();
        options.put( "maxObjects", maxObjects );
        options.put( "skipObjects", skipObjects );
        String retJson = null;
        try {
            JsonArray result =
                    (JsonArray) getContentManager()
                            .query( calSearchPath, ALLPROPERTIES, null, options );

            retJson = AdminUtil.queryResultWrapper( getJsonEngine().toJson( result ) );
        } catch( Exception e ) {
            throw new AdminException( e );
        }
        return retJson;
    }

    @Override
    public String queryObjectWithOptions( String searchPath, List properties, List sortBy, Map options,
            EndpointProperty endpointProperty ) {
        // Delegates with the default timeout of 30000 held in ADMIN_SOAP_REQUEST_TIMEOUT.
        return queryObjectWithOptions( searchPath, properties, sortBy, options, ADMIN_SOAP_REQUEST_TIMEOUT,
                endpointProperty );
    }

    @Override
    public String queryObjectWithOptions( String searchPath, List properties, List sortBy, Map options,
            int requestTimeout, EndpointProperty endpointProperty ) {
        String retJson = null;
        try {

            // The search path, property list, sort list and options go to Content Manager
            // unchanged, without getSearchPath, so callers must pass a path already in query form.
            JsonArray result =
                    (JsonArray) getContentManager().query( searchPath, properties, sortBy, options, requestTimeout );
            // The raw response is logged at debug level only when the endpoint, its method type
            // and its path are all set; method type GET with path /users gives the label
            // GET_/users.
            if ( endpointProperty != null && endpointProperty.getMethodType() != null &&
                    endpointProperty.getPath() != null ) {
                String ResourceName = endpointProperty.getMethodType() + "_" + endpointProperty.getPath();
                logger.debug( "\n\n***ADMIN-ACCOUNT-SERVICE-LOGGING::CM RESPONSE FOR: " + ResourceName + " \n "
                        + result.toString() + " \n ***END OF LOG\n\n" );
            }

            retJson = AdminUtil.queryResultWrapper( getJsonEngine().toJson( result ) );
        } catch( Exception e ) {
            throw new AdminException( e );
        }
        return retJson;
    }

    @Override
    public String listArchives() {
        String retJson = null;
        JsonObject jsObj;
        JsonArray jsArray = new JsonArray();
        try {
            // Content Manager returns the archive names as plain strings; each is cast to String
            // and wrapped, so ["a","b"] becomes {"data":[{"name":"a"},{"name":"b"}]}.
            JsonArray result = (JsonArray) getContentManager().listArchives();

            for ( int i = 0; i < result.size(); i++ ) {
                jsObj = new JsonObject();
                jsObj.put( "name", (String) result.get( i ) );
                jsArray.add( jsObj );
            }

            JsonObject jsObject = new JsonObject();
            jsObject.put( "data", jsArray );
            retJson = jsObject.toString();
        } catch( Exception e ) {
            throw new AdminException( e );
        }
        return retJson;
    }
}
