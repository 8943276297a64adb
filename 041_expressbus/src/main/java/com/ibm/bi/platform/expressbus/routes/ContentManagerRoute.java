package com.ibm.bi.platform.expressbus.routes;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.expressbus.ExpressBus;
import com.ibm.bi.soap.services.ContentManager;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Content manager route.
 * 
 * add - <parentSearchPath, objects, options>
 * 
 * query - <searchPath, propertiesArray, sortByArray, optionsObject>
 * 
 * update - <objects, options>
 * 
 * delete - <searchPathArray, options>
 * 
 */
public class ContentManagerRoute extends BusRoute {

	// Setup logging
	private static final Logger logger = LoggerFactory.getLogger(ContentManagerRoute.class);

	private ContentManager contentManager;
	
	
	public ContentManagerRoute(HttpServletRequest httpServletRequest) throws Exception {
		super(httpServletRequest);
		this.contentManager = biBus.contentManager;
	}

	/**
	 * The given ContentManager is used for every call instead of biBus.contentManager, but the
	 * base constructor still builds a full BiBus from the request.
	 */
	public ContentManagerRoute(HttpServletRequest httpServletRequest, ContentManager contentManager) throws Exception {
		super(httpServletRequest);
		this.contentManager = contentManager;
	}

	// Public operations

	public JsonArray copy(JsonArray storeIdArray, String targetPath, JsonObject options) throws Exception {
		return null;
	}

	public JsonArray copyRename(JsonArray searchPaths, String targetPath, JsonArray newNames, JsonObject options)
			throws Exception {
		return null;
	}

	public JsonArray createAccountProxy(String namespace, JsonArray objects) throws Exception {
		return null;
	}

	public void copyAccount(String sourceAccountPath, String targetAccountPath, JsonObject options) {
	}

	public void deleteAccount(String objectPath) throws Exception {
	}

	public void deleteTenants(JsonArray tenantIDs) throws Exception {

	}

	public String getActiveContentManager() throws Exception {
		return null;
	}

	public JsonArray getDeploymentOptions(String archive, String password) throws Exception {
		return null;
	}

	/**
	 * Call ContentManager.add
	 * 
	 * @param parentSearchPath
	 *            search path of the parent object
	 * @param requestBody
	 *            JSON holding the 'objects' array and the 'options' object
	 * @return JsonArray of JsonObject
	 * @throws Exception
	 */

	public JsonArray add(String parentSearchPath, JsonObject requestBody) throws Exception {

		// The body is expected to carry an 'objects' array and an 'options' object.
		JsonArray objects = ExpressBus.getValidJsonArray(requestBody, "objects");
		JsonObject options = ExpressBus.getValidJsonObject(requestBody, "options");
		
		logger.debug("ContentManagerRoute#add: parentSearchPath={} , objects={}, options={}", parentSearchPath, objects, options);

		// Invoke BiBus ContentManager add
		Object response = this.contentManager.add(parentSearchPath, objects, options);
		
		logger.debug("this.contentManager.add response = {}", response);

		// A response that is not a JsonArray throws ClassCastException here.
		return (JsonArray) response;
	}

	/**
	 * Call ContentManager.query
	 * 
	 * @param searchPath
	 *            The searchpath of your query
	 * @param properties
	 *            the properties you want from your query
	 * @param sortBy
	 *            the property to sort by
	 * @param options
	 *            additional options
	 * @param requestTimeout
	 *            how long this request can take
	 * @return the result of your query
	 * @throws Exception
	 */
	public JsonArray query(String searchPath, String properties, String sortBy, String options, String requestTimeout)
			throws Exception {
		// Parse arguments
		JsonArray propertiesArray = ExpressBus.parseParameterValues(properties);
		JsonArray sortByArray = ExpressBus.parseParameterValues(sortBy);
		// Options arrive as a request-parameter string. Only the first parsed value is taken as
		// the options object.
		JsonObject optionsObject = ExpressBus.getValidJsonObject(ExpressBus.parseParameterValues(options), 0);
		Number requestTimeoutValue = ExpressBus.getValidNumber(ExpressBus.parseParameterValues(requestTimeout), 0);

		// Invoke content manager query service
		if (requestTimeoutValue == null) {
			logger.debug("ExpressBus#contentManagerQuery: searchPath={} , propertiesArray={} , sortByArray={} , optionsObject={}", searchPath, propertiesArray, sortByArray, optionsObject);
			return (JsonArray) this.contentManager.query(searchPath, propertiesArray, sortByArray, optionsObject);
		} else {
			logger.debug("ExpressBus#contentManagerQuery: searchPath={} , propertiesArray={} , sortByArray={} , optionsObject={} , requestTimeout={}",
							searchPath, propertiesArray, sortByArray, optionsObject, requestTimeout);
			// intValue drops any fraction, so a parsed 30.7 is sent as 30.
			return (JsonArray) this.contentManager.query(searchPath, propertiesArray, sortByArray, optionsObject,
					requestTimeoutValue.intValue());
		}
	}

	/**
	 * Call BiBus ContentManager update
	 * 
	 * This route is used to update an existing object, like for instance changing
	 * the name of it.
	 * 
	 * @param id
	 *            The id of the object you want to update.
	 * @param requestBody
	 *            The JSON information with the new item information
	 * @return JsonArray
	 * @throws Exception
	 *             If the 'properties' object is missing or unexpected response received
	 */
	public JsonArray update(String id, JsonObject requestBody) throws Exception {

		// We expect a JsonObject with a value tied to the 'properties' key...
		JsonObject propertiesObject = ExpressBus.getValidJsonObject(requestBody, "properties");
		// Fails before any service call, so a body without 'properties' changes nothing.
		if (propertiesObject == null) {
			throw new Exception("Expected to find non-null 'properties' object in request body.");
		}
		// The target comes only from the id argument. Any 'searchPath' already in the properties
		// object is replaced.
		propertiesObject.put("searchPath", ExpressBus.formatStoreID(id));

		// And we put this JsonObject in a JsonArray 'objectsArray' to call BiBus
		// content manager update
		JsonArray objectsArray = new JsonArray();
		// The service update takes an array, so the single object is sent as a one-element array.
		objectsArray.add(propertiesObject);
		JsonObject optionsObject = ExpressBus.getValidJsonObject(requestBody, "options");

		// Invoke BiBus ContentManager update
		logger.debug("ExpressBus#contentManagerUpdate: objectsArray={} , optionsObject={}", objectsArray, optionsObject);
		return (JsonArray) this.contentManager.update(objectsArray, optionsObject);
	}
	
	/**
	 * Call BiBus ContentManager update
	 * 
	 * This route is used to update an existing object, like for instance changing
	 * the name of it.
	 * 
	 * @param requestBody - Expected to find objects json array
	 * @return JsonArray containing result of update
	 * @throws Exception If invocation of content manager endpoint returns an unexpected result.
	 */
	public JsonArray update(JsonObject requestBody) throws Exception {

		// We expect a JsonArray tied to the 'objects' key...
		JsonArray objectsArray = ExpressBus.getValidJsonArray(requestBody, "objects");
		// Unlike the id overload, no searchPath is added here. The 'objects' array is sent as read
		// from the body.
		JsonObject optionsObject = ExpressBus.getValidJsonObject(requestBody, "options");

		// Invoke BiBus ContentManager update
		logger.debug("ExpressBus#contentManagerUpdate: objectsArray={} , optionsObject={}", objectsArray, optionsObject);
		return (JsonArray) this.contentManager.update(objectsArray, optionsObject);
	}
	
	/**
	 * Call ContentManager.delete
	 * 
	 * @param searchPaths
	 *            search paths of the objects to delete
	 * @param options
	 *            delete options
	 * @return JsonObject holding the deleted 'count'
	 * @throws Exception
	 */
	public JsonObject delete(String searchPaths, String options) throws Exception {
		// Parse arguments
		JsonArray searchPathArray = ExpressBus.parseParameterValues(searchPaths);
		// Parsed the same way as in query: only the first parsed value is used as options.
		JsonObject optionsObject = ExpressBus.getValidJsonObject(ExpressBus.parseParameterValues(options), 0);

		logger.debug("ExpressBus#contentManagerDelete: searchPathArray={} , optionsObject={}", searchPathArray,
				optionsObject);
		
		// Invoke BiBus ContentManager delete.
		Long response = (Long) this.contentManager.delete(searchPathArray, optionsObject);
		
		// The delete result is cast to Long just above, so any other response type throws
		// ClassCastException. The count is returned as {"count": n}.
		JsonObject jsonResponse = new JsonObject();
		jsonResponse.put("count", response);

		// Return response
		return jsonResponse;
	}

}
