package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapException;
import com.ibm.bi.userprofile.application.UserProfileServiceApplication;
import com.ibm.bi.userprofile.utilities.CMUpdateUtilities;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PortalPagesResource handler class. This handles all REST API calls directed towards /users/~/my_portalPages
 *
 */
@Api( value = "/users/~/my_portalPages", description = "Portal pages." )
@Path( "/users/~/my_portalPages" )
public class PortalPagesResource extends BaseResource
{
	private static final String QUERY_RESULT = "queryResult";
	private static final String EXECUTE = "execute";
	private static final String OWNER = "owner";
	private static final String PERMISSIONS = "permissions";
	private static final Logger LOGGER = LoggerFactory.getLogger( PortalPagesResource.class );
	private static final String RESOURCE_NAME = "/users/~/my_portalPages";
	private static final String [] CM_TARGET_PROPS = { "defaultName", "id", "permissions", "modificationTime", "iconURI", "defaultScreenTip", "defaultPortalAction"  };
	private static final String [] CM_SOURCE_PROPS = { "permissions", "disabled", "hidden", "tenantID", "owner" };
    private static final String ID_PREFIX = "pps";
    private static final String PAGELET_TYPE = "pagelet";
    private static final String PAGELET_REF_TYPE = "myPageletRef";
    /**
     * Upper bound on query-and-update attempts in doCMUpdate. Only retryable SoapExceptions use up
     * an attempt.
     */
    private static final int MAX_RETRY = 10;
	
	/**
	 * Portal Pages Resource constructor,
	 * @param servletRequest HttpServletRequest
	 * @throws Exception
	 */
	public PortalPagesResource( @Context HttpServletRequest servletRequest )
			throws Exception
	{
		super(servletRequest);
	}
	
	/**
	 * Portal Pages Resource constructor with explicit collaborators
	 */
	public PortalPagesResource( HttpServletRequest servletRequest, HttpServletResponse servletResponse, BiBus bus, SoapContext context  )
			throws Exception
	{
		super(servletRequest,servletResponse,bus,context);
	}
	
	 
	/**
	 * Gets portal pages for the current user
	 *
	 * @return  Response object
	 * @throws Exception
	 */
	@GET 
	@ApiOperation( "portalPages get" )
	@Produces( "application/json" )
	public Response  getPortalPages() 
			throws Exception
	{
		LOGGER.trace("getPortalPages start");

		JsonArray data = new JsonArray();
		JsonObject response = new JsonObject();
		response.put("data", data);
		JsonObject userObject = queryUserProperties();
		JsonArray ids = getPageIdsFromUser(userObject);
		if ( !ids.isEmpty() )
			data.addAll(fixupObjects( queryForProtalPages(ids), userObject ));

		LOGGER.trace("returning: {} ",response);
		LOGGER.trace("getPortalPages end");
		return context.saveState( Response.status( Response.Status.OK ) ).entity(response).build();			
	}
	
	/**
	 * Gets a specific page shortcut by id.
	 *
	 * @param pageID
	 * 
	 * @return  Response object
	 * @throws Exception
	 */
	@GET 
	@ApiOperation( "Get a specific page shortcut by id." )
	@Produces( "application/json" )
	@Path( "/{pageID}" )
	@ApiParam( "pageID" )
	public Response  getPortalPage( @PathParam("pageID") String pageID) 
			throws Exception
	{
		// Expects pageID to carry the three-character prefix added in fixupObjects. Only the
		// prefix length is cut, so "pps4a2" becomes "4a2".
		LOGGER.trace("getPortalPage start");
		// remove temporary prefix from pageId
		String actualPageId = StringUtils.substring(pageID, ID_PREFIX.length());
		JsonArray data = new JsonArray();
		JsonObject response = new JsonObject();
		response.put("data", data);
		// An empty id, or one containing a quote, returns 200 with an empty data array rather than
		// an error.
		if ( !actualPageId.isEmpty() && isStoreIDLiteral(actualPageId) ) 
		{
			JsonObject userObject = queryUserProperties();
			data.addAll(fixupObjects( queryForProtalPages( new JsonArray(new Object[]{actualPageId}) ), userObject ));
		}

		LOGGER.trace("returning: {} ",response);
		LOGGER.trace("getPortalPage end");
		return context.saveState( Response.status( Response.Status.OK ) ).entity(response).build();			
	}

	/**
	 * Adds a new page shortcut for the current user
	 *
	 * @param  myPageletRefDesc - MyPageletRef object
	 * 
	 * @return  Response object
	 * @throws Exception
	 */
	@POST
	@ApiOperation( "Adds a new page shortcut" )
	@ApiParam( "myPageletRefDesc" )
	public Response addPortalPage(@ApiParam JsonObject myPageletRefDesc ) 
			throws Exception
	{
		LOGGER.trace("addPortalPage start");
		String actualPageId = myPageletRefDesc.getString("target");			
		LOGGER.trace("actualPageId {}",actualPageId);
		if ( actualPageId == null || !isStoreIDLiteral(actualPageId) )
			return context.saveState( Response.status( Response.Status.BAD_REQUEST ) ).build();
		JsonObject newPageShortcut = new JsonObject();
		// The id is embedded in a quoted storeID() literal, which is why quotes were rejected
		// above.
		newPageShortcut.set("type", PAGELET_TYPE).set("searchPath", "storeID('"+actualPageId+"')").set("id", actualPageId);
		// The new page's id is also passed as the delete id. Any existing shortcut to this page is
		// removed first, so repeated POSTs leave a single entry.
		doCMUpdate(actualPageId, newPageShortcut);
		String uri = UserProfileServiceApplication.getPath(buildBaseURL(), RESOURCE_NAME, ID_PREFIX + actualPageId);
		LOGGER.trace("addPortalPage end. Uri: {}",uri);
		return context.saveState( Response.status( Response.Status.CREATED ).header( "Location", uri ) ).build();
	}

	/**
	 * Deletes a specific page shortcut for the current user
	 *
	 * @param  pageID
	 * 
	 * @return  Response object
	 * @throws Exception
	 */
	@DELETE
	@ApiOperation( "Delete a specific page shortcut by id" )
	@Path( "/{pageID}" )
	@ApiParam( "pageID" )
	public Response deletePortalPage(@PathParam("pageID") String pageID) 
			throws Exception
	{			
		LOGGER.trace("deletePortalPage start");		
		// remove temporary prefix from pageId
		String actualPageId = StringUtils.substring(pageID, ID_PREFIX.length());
		// A null add object makes this a pure removal. Deleting an id that is not in the list
		// still writes the unchanged list and returns 204.
		doCMUpdate(actualPageId, null);		
		LOGGER.trace("deletePortalPage end");
		return context.saveState( Response.status( Response.Status.NO_CONTENT ) ).build();
	}
	
	/**
	 * Query CM for user properties
	 * @return JsonObject
	 * @throws Exception
	 */
	private JsonObject queryUserProperties() 
			throws Exception
	{
		// get the account
		List<String> props = new ArrayList<String>( Arrays.asList(CM_SOURCE_PROPS));
		// The list is copied into an ArrayList because Arrays.asList is fixed-size, and add would
		// throw UnsupportedOperationException.
		props.add("portalPages");
		JsonArray userResults = (JsonArray)bus.contentManager.query("~", props, null, null);
		// The "~" search path selects the current user, and only the first result is used.
		return userResults.getObject(0);		
	}
	
	/**
	 * Adds or deletes a page shortcut using CM 
	 * @param deletePageID
	 * @param addObject
	 * @throws Exception
	 */
	private void doCMUpdate( String deletePageID, JsonObject addObject) 
			throws Exception
	{		
	    // update the user's portal pages, retrying while CM reports retryable failures
        JsonArray results;
		// Each attempt re-queries portalPages, so a retry edits the latest stored list rather than
		// the one read by a failed attempt.
		for (int retry = 0 ; retry < MAX_RETRY ; retry++) {
	        try {
				List<String> props = Arrays.asList(new String[]{"portalPages", "version", "searchPath"});	       
		        results = (JsonArray)bus.contentManager.query("~", props, null, null);		
		        if (!deletePageID.isEmpty() && isValidResult( results )) {
		            // delete portal page with matching id from list
		        	Iterator<Object> it = results.getObject(0).getArray("portalPages").iterator();
		        	while (it.hasNext()) {
		        		JsonObject obj = (JsonObject)it.next();
			            if (deletePageID.equals(obj.getString("id")))
			            	it.remove();
		        	}		            
		        	// The new entry is appended after the removal loop, so it replaces any old
		        	// entry with the same id.
		        	if (addObject != null) 
		        		results.getObject(0).getArray("portalPages").add(addObject);
		        	
		        	Object cmResponse = bus.contentManager.update(results,null);
		        	LOGGER.trace("CM Response {}",cmResponse);
		        	// The loop stops after the first successful update.
		        	break;
		        }		        
	        } catch (SoapException e) {
	        	// Non-retryable failures are rethrown at once, without further attempts.
	        	if (CMUpdateUtilities.isRetryableException(e) && retry < MAX_RETRY - 1) {
	        		LOGGER.debug("CM update failed,  retrying. Retry={} e={}", retry, e.toString());
	        	} else {
	        		throw e;
	        	}
	        }
		}
	}
	
	/**
	 * Gets page ids from user object
	 * @param userObject
	 * @return JsonArray
	 * @throws Exception
	 */
	private JsonArray getPageIdsFromUser(JsonObject userObject) 
			throws Exception
	{
		// get the portal page IDs
		JsonArray ids = new JsonArray();
        for (Object obj : userObject.getArray("portalPages"))
        {
            String type = ((JsonObject)obj).getString("type");
            if ( PAGELET_TYPE.equalsIgnoreCase(type) )
            {
                // collect the pagelet ids
                String id = ((JsonObject)obj).getString("id");
                // Ids containing a quote are skipped because they cannot be placed in the
                // storeID() search.
                if ( isStoreIDLiteral(id) )
                    ids.add( id );
            }       
        }
		return ids;
	}
	
	/**
	 * Checks that an id can be placed inside a quoted storeID() literal
	 * @param id
	 * @return boolean
	 */
	private static boolean isStoreIDLiteral(String id) {
		// A quote would close the storeID('...') literal early. A null id passes this check.
		return id == null || id.indexOf('\'') < 0;
	}
	
	/**
	 * Checks if the results are valid
	 * @param results
	 * @return boolean
	 */
	private boolean isValidResult(JsonArray results) {
        // Updates are only made when the query returns exactly one user object that carries
        // portalPages.
        return results.size() == 1 &&  
               results.get(0) instanceof JsonObject && 
               results.getObject(0).containsKey("portalPages");
	}
	
	/**
	 * Runs a query for individual CM pages.
	 * @param ids - pages ids
	 * @return JsonArray page objects
	 * @throws Exception
	 */
	private JsonArray queryForProtalPages( JsonArray ids )
			throws Exception
	{
		// queue up the multiple queries for the page json objects
		JsonArray requests = new JsonArray();
		
		for ( Object id : ids )
		{
			JsonObject request = new JsonObject(); 
			// One search request is queued per id, and all of them are sent in a single
			// queryMultiple call.
			request.put("search", "storeID('"+id.toString()+"')");
			JsonArray properties = new JsonArray( Arrays.asList(CM_TARGET_PROPS) );
			request.put("properties",properties);
			
			// The owner reference is expanded to its id only.
			JsonObject refProp = new JsonObject();
			refProp.put("refPropName",OWNER);
			refProp.put("properties",new JsonArray( Arrays.asList( "id" ) ) );
			JsonArray refProps = new JsonArray();
			refProps.add(refProp);
			JsonObject options = new JsonObject();
			options.put("refProps",refProps);
			request.put("options",options);
			requests.add( request );	
		}
		
        // queryMultiple returns one entry per request, with each entry's matches under
        // queryResult.
        JsonArray pageList = (JsonArray)bus.contentManager.queryMultiple( requests );
        JsonArray pages = new JsonArray();
        for (Object page : pageList)
        {
            JsonArray queryResult = ((JsonObject)page).getArray(QUERY_RESULT);
            for (int index = 0; index < queryResult.size(); index++)
            {
            	JsonObject pageObject = queryResult.getObject(index);
            	// Pages whose permissions lack execute, or that have no permissions array, are
            	// dropped.
            	if ( allowExecute(pageObject) )
            		pages.add(pageObject);
            }
        }
		return pages;
	}
	
	/**
	 * Fixes up page json objects
	 * @param pages
	 * @param userObject
	 * @return JsonArray page objects
	 */
	private JsonArray fixupObjects( JsonArray pages, JsonObject userObject ) 
	{
		// Page objects are changed in place. User values for CM_SOURCE_PROPS replace page values
		// of the same name, including permissions.
		for (Object page : pages) 
		{	
			String targetId = ((JsonObject)page).getString("id");
			// Ids shown to clients carry the prefix, e.g. target "4a2" becomes id "pps4a2". The
			// unprefixed id is kept in target.
			String id =  ID_PREFIX + targetId;
			JsonObject self = new JsonObject();
			self.put("mimeType", "application/vnd.ibm.bi.myPageletRef+json");
			self.put("url", UserProfileServiceApplication.getPath(buildBaseURL(), RESOURCE_NAME, id));
			JsonObject links = new JsonObject();
			links.put("self", self);
			JsonObject meta = new JsonObject();
			meta.put("links", links);
			((JsonObject)page).set("_meta", meta)
			   .set("type",PAGELET_REF_TYPE)
			   .set("id",id)
			   .set("target", targetId)
			   .remove("searchPath");
			  
			// set account properties on each page object that are needed
			// by the client
			for (String prop : Arrays.asList(CM_SOURCE_PROPS)) 
				((JsonObject)page).set(prop,userObject.get(prop));
		}
		return pages;
		
	}
	
	/**
	 * Checks if execute is allowed for a page
	 * @param pageObject
	 * @return boolean
	 */
	private boolean allowExecute(JsonObject pageObject) 
	{
		JsonArray permissions = pageObject.getArray(PERMISSIONS);
		if ( permissions == null )
			return false;
		return permissions.contains(EXECUTE);
	}
}
