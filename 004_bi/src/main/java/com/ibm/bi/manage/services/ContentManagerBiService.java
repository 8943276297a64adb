/*
 * Adapts ContentManager calls to the JSON shapes of incoming requests. It pulls 'objects',
 * 'options' and 'properties' out of request bodies, calls the stub, and casts the result to
 * JsonArray or JsonObject. The stub either comes from the BiBus built by the request constructor
 * or is passed in directly. query and queryMultiple turn every failure into an AdminException
 * carrying only the generic internal-error text, whereas add, update and delete let exceptions
 * through unchanged.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.utils.JsonUtils;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.ContentManager;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentManagerBiService extends BiBusService {

    /** This class's logger. */
    private static final Logger logger = LoggerFactory.getLogger(ContentManagerBiService.class);

    public static final String CM_ID = "id";

    public static final String CM_DEFAULT_NAME = "defaultName";

    public static final String REQUEST_OBJECTS = "objects";

    public static final String REQUEST_OPTIONS = "options";
    
    public static final String REQUEST_PROPERTIES = "properties";
    
    public static final String REQUEST_SEARCH = "search";
    
    public static final String REQUEST_SEARCHPATH = "searchPath";

    public static final String REQUEST_SORT_BY = "sortBy";    
    
    public static final String RESPONSE_COUNT = "count";    
    
    private ContentManager contentManager; 

    public ContentManagerBiService(HttpServletRequest request) throws AdminException {
        super(request);
        this.contentManager = biBus.contentManager;
    }
    
    public ContentManagerBiService(ContentManager contentManager) {
        super();
        this.contentManager = contentManager;
    }
  
	/**
	 * Builds a search path that selects one object by store ID: "abc" gives storeID('abc'). A null
	 * or empty id gives an empty string rather than an exception.
	 */
	public static String getStoreIdSearchPath(String id) {
		String SEARCHPATH_FROM_ID = "storeID('%s')";
		return (id == null || id.isEmpty()) ? "" : String.format(SEARCHPATH_FROM_ID, id);
	}

	/**
	 * A null requestTimeout selects the four-argument query overload. Otherwise the timeout is
	 * narrowed with intValue and passed to the five-argument overload, so 30000L becomes 30000.
	 * Any exception, including a failed cast of the result, is logged by class and message and
	 * replaced by the generic internal-error AdminException.
	 */
	public JsonArray query(String searchPath, JsonArray properties, JsonArray sortBy, JsonObject options, Long requestTimeout) throws AdminException {
	    try {
    	    if (requestTimeout == null) {    	        
    	        logger.debug("#contentManagerQuery: searchPath={} , propertiesArray={} , sortByArray={} , optionsObject={}", searchPath, properties, sortBy, options);
                return (JsonArray) contentManager.query(searchPath, properties, sortBy, options);
    	    } else {
    	        logger.debug("#contentManagerQuery: searchPath={} , propertiesArray={} , sortByArray={} , optionsObject={} , requestTimeout={}", searchPath, properties, sortBy, options, requestTimeout);
	            return (JsonArray) contentManager.query(searchPath, properties, sortBy, options, requestTimeout.intValue());
	        }
	    }  catch (Exception e) {
	        logger.error("#query: {} thrown, message={}", e.getClass(), e.getMessage());             
	        throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
	    }
	}
    
    /**
     * Uses the same error handling as query, so the original exception reaches only the log.
     */
    public JsonArray queryMultiple(JsonArray requestArray) throws AdminException {
        try {
            return (JsonArray)contentManager.queryMultiple(requestArray);
        } catch (Exception e) {
            logger.error("#queryMultiple: {} thrown: {}", e.getClass(), e.getMessage());
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }
    
	/**
	 * Static helper that builds one query request object. 'search' and 'properties' are always
	 * set, while 'sortBy' and 'options' are added only when non-null, so absent ones are left out
	 * of the object entirely.
	 */
	public static JsonObject createQueryRequest(String searchPath, JsonArray properties, JsonArray sortBy, JsonObject filter) {

		JsonObject queryRequest = new JsonObject();

		queryRequest.set(REQUEST_SEARCH, searchPath);
		queryRequest.set(REQUEST_PROPERTIES, properties);
		
		if (sortBy != null) {
		    queryRequest.set(REQUEST_SORT_BY, sortBy);
		}
		
		if (filter != null) {
		    queryRequest.set(REQUEST_OPTIONS, filter);
		}
		
		return queryRequest;
			
	}	

    /**
     * Both 'objects' and 'options' are read with the mandatory flag, so a body missing either one
     * fails before the stub is called.
     */
    public JsonArray add(String parentSearchPath, JsonObject requestBody) throws Exception {
        JsonArray objects = JsonUtils.getValidJsonArray(requestBody, REQUEST_OBJECTS, true);
        JsonObject options = JsonUtils.getValidJsonObject(requestBody, REQUEST_OPTIONS, true);
        logger.debug("ContentManagerRoute#add: parentSearchPath={} , objects={}, options={}",parentSearchPath, objects, options);
        Object response = this.contentManager.add(parentSearchPath, objects, options);
        logger.debug("this.contentManager.add response = {}",response); 
        return (JsonArray)response;
    }

    /**
     * Updates one object named by store ID. The body's 'properties' object has its searchPath set
     * to storeID('id'), replacing any searchPath the caller sent, and is then wrapped in a
     * one-element array. A null or empty id makes that searchPath empty.
     */
    public JsonArray update(String id, JsonObject requestBody) throws Exception {
        JsonObject propertiesObject = JsonUtils.getValidJsonObject(requestBody, REQUEST_PROPERTIES, true);
        propertiesObject.put(REQUEST_SEARCHPATH, ContentManagerBiService.getStoreIdSearchPath(id));
        JsonArray objectsArray = new JsonArray();
        // ContentManager.update objects array syntax requires array even with one element
        objectsArray.add(propertiesObject);
        JsonObject optionsObject = JsonUtils.getValidJsonObject(requestBody, REQUEST_OPTIONS, true);
        logger.debug("#contentManagerUpdate: objectsArray={} , optionsObject={}", objectsArray, optionsObject);
        return (JsonArray) this.contentManager.update(objectsArray , optionsObject);        
    }

    /**
     * In this batch form, the body's 'objects' array goes to the stub unchanged, with no
     * searchPath added, unlike the id form above.
     */
    public JsonArray update(JsonObject requestBody) throws Exception {
        JsonArray objectsArray = JsonUtils.getValidJsonArray(requestBody, REQUEST_OBJECTS, true);
        JsonObject optionsObject = JsonUtils.getValidJsonObject(requestBody, REQUEST_OPTIONS, true);
        logger.debug("#contentManagerUpdate: objectsArray={} , optionsObject={}", objectsArray, optionsObject);
        return (JsonArray) this.contentManager.update(objectsArray , optionsObject);        
    }
    
	/**
	 * Both arguments arrive as strings and are parsed with parseParameterValues. Only the first
	 * parsed options element is used, read with the mandatory flag off. The stub's result is cast
	 * to Long and returned under 'count', so a result of 3 becomes {"count": 3}.
	 */
	public JsonObject delete(String searchPaths, String options) throws Exception {
        JsonArray searchPathArray = JsonUtils.parseParameterValues(searchPaths);
        JsonObject optionsObject = JsonUtils.getJsonObjectAtIndex(JsonUtils.parseParameterValues(options), 0, false);
        logger.debug("#contentManagerDelete: searchPathArray={} , optionsObject={}", searchPathArray, optionsObject);
		Long response = (Long) this.contentManager.delete(searchPathArray, optionsObject);
	    JsonObject jsonResponse = new JsonObject();
	    jsonResponse.put(RESPONSE_COUNT, response);
	    return jsonResponse;
	}

	public JsonArray copy(JsonArray storeIdArray, String targetPath, JsonObject options) throws Exception {
		return null;
	}

	public String getActiveContentManager() throws Exception {
		return null;
	}

    public void copyAccount(String sourceAccountPath, String targetAccountPath, JsonObject options) {
    	
    }

    public JsonArray copyRename(JsonArray searchPaths, String targetPath, JsonArray newNames, JsonObject options)
			throws Exception {
		
		return null;
	}

	public void deleteTenants(JsonArray tenantIDs) throws Exception {
	}

	public JsonArray createAccountProxy(String namespace, JsonArray objects) throws Exception {
		return null;
	}

    public void deleteAccount(String objectPath) throws Exception {
    }

    public JsonArray getDeploymentOptions(final String archive, final String password) throws Exception {
		return null;
    }

}
