package com.ibm.bi.soap.restful;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.BridgeError;
import com.ibm.bi.soap.services.BiBus;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Provides access to content through the BiBus content manager.
* This class accepts requests to Create, Read, Update and Delete
* objects in the content store.  Results related to objects are
* received in a JSON format.
*/
public class ContentManager
{
	/**
	 * Only ETags with one of these prefixes are checked through CM REST. Any other ETag is passed
	 * to queryMultipleCache instead.
	 */
	public static final String ETAG_PUBLIC_PREFIX = "41-";
	public static final String ETAG_PRIVATE_PREFIX = "42-";

	/**
	 * Result key. It is null for uncached queries, the request ETag when unchanged, or "GONE" when
	 * the object no longer exists.
	 */
	public static final String CACHE_VALIDATOR = "cacheValidator";
	
	private static final Logger logger = LoggerFactory.getLogger(ContentManager.class);
	
	/** The list of all properties for which queries should not be cached, regardless of value **/
	private static final HashSet<String> NON_CACHEABLE_PROPS = new HashSet<String>(Arrays.asList(
			"defaultOutputFormat"
        ));
	
	/** The servlet request being managed by this CM **/
	protected HttpServletRequest servletRequest;
	/** The bi content to bridge **/
	protected BiBus biBus;
	
	/**
	 * Creates a new ContentManager.
	 */
	public ContentManager(HttpServletRequest request, BiBus bus) 
	{
		this.servletRequest = request;
		this.biBus = bus;
	}

	protected ContentManager() 
	{
	}
	
	/**
	 * Queries the contentmanager for metadata, using properties.
	 * @param path Path of object to query properties from. Required.
	 * @param props  properties to query for. Required.
	 * @param cqeOptions Options for query as per SDK. 
	 * @param cache Enable or disable caching.
	 * @return Responds with a collection of cached or non-cached objects properties.
	 * @throws Exception
	 */
	public JsonObject query(String path, JsonArray props, JsonObject cqeOptions, boolean cache) throws Exception
	{
		// If we aren't supposed to cache or we aren't looking for cacheable properties, we will always just query
		// contentmanager for new properties
		boolean cachedQuery = cache ? arePropertiesCacheable(props) : false;
		
		// Caching applies only when it is requested and no requested property is in
		// NON_CACHEABLE_PROPS.
		return cachedQuery ? queryCached(path, props, cqeOptions) : queryNoCache(path, props, cqeOptions);
	}
	
	/**
	 * Check if all requested properties are cacheable
	 * @param props  properties to query for. Required.
	 */
	private boolean arePropertiesCacheable(JsonArray props)
	{
		for (Object prop : props) 
		{
			// Elements are plain Objects, so only String entries equal to a listed name can match.
			// Any other entry counts as cacheable.
			if(NON_CACHEABLE_PROPS.contains(prop)) 
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Queries the content manager for metadata, using FieldsQueryParam to extract the properties.
	 * @param path Path of object to query properties from.
	 * @param fields query parameter - required.List of properties to query for. 
	 * @param schemaInfo Defines whether scheme information should be returned.
	 * @param cache Enable or disable caching.
	 * @return Responds with a collection of cached or non-cached objects properties.
	 * @throws Exception
	 */	
	public JsonObject query(String path, FieldsQueryParam fields, boolean schemaInfo, boolean cache) throws Exception
	{
		// The properties always include modificationTime, version and id, which FieldsQueryParam
		// appends.
		return query(path, fields.getProperties(), buildQueryOptions(fields,schemaInfo), cache);
	}
	
	/**
	 * Create a new object.
	 * @param parentPath
	 * @param type
	 * @param data
	 * @param updateAction
	 * @return The new object.
	 * @throws Exception
	 */
	public JsonObject add(String parentPath, String type, JsonObject data, String updateAction) throws Exception
	{
		verifyType(data, type);

		JsonArray anArray = new JsonArray();
		anArray.add(data);
		
		// With a null updateAction the options are null. Only the first returned object is passed
		// back, matching the single input.
		JsonArray objects = (JsonArray)biBus.contentManager.add(parentPath, anArray, buildAddOptions(updateAction));
		
		return objects.getObject(0);
	}

	/**
	 * Create a collection of objects.
	 * @param parentPath
	 * @param objects
	 * @param updateAction
	 * @return The collection of new objects.
	 * @throws Exception
	 */
	public JsonArray add(String parentPath, JsonArray objects, String updateAction) throws Exception
	{
		return (JsonArray)biBus.contentManager.add(parentPath, objects, buildAddOptions(updateAction));
	}

	
	/**
	 * Gets the active content manager.
	 * @throws Exception
	 */
	public String getActiveContentManager() throws Exception
	{
		return biBus.contentManager.getActiveContentManager();
	}
	
	/**
	 * Update existing object data in the content store.
	 * @param type
	 * @param data
	 * @return The updated object.
	 * @throws Exception
	 */
	public JsonObject update(String id, String type, JsonObject data) throws Exception
	{
		verifyType(data, type);
		// Overwrites any searchPath already in data, so the id argument always picks the target.
		data.put("searchPath", PathBuilder.fromId(id));
		
		JsonArray inputArray = new JsonArray();
		inputArray.add(data);

		JsonArray objects = (JsonArray)biBus.contentManager.update(inputArray, null);
		
		return objects.getObject(0);
	}
	
	/**
	 * Update a collection of objects.
	 * @param objects
	 * @return The collection of updated objects.
	 * @throws Exception
	 */
	public JsonArray update(JsonArray objects) throws Exception
	{
		return (JsonArray)biBus.contentManager.update(objects, null);
	}
	
	/**
	 * Delete the content within contentStore for the provided path.
	 * @param path
	 * @param recursive
	 * @param force
	 * @return The result of the delete call.
	 * @throws Exception
	 */
	public Long delete(String path, boolean recursive, boolean force) throws Exception
	{
		JsonObject cmOptions = new JsonObject();
	    // The same two flags are built in the list overload below. Keep the two in step.
	    cmOptions.put("force", force);
	    cmOptions.put("recursive", recursive);
		
	    JsonArray deleteObjects = new JsonArray(new Object[]{path});
		return (Long)biBus.contentManager.delete(deleteObjects, cmOptions);
	}
	
	/**
	 * Delete the content in contentStore for the provided id.
	 * @param id
	 * @param cmOptions
	 * @return The result of the delete call.
	 * @throws Exception
	 */
	public Long delete(String id, JsonObject cmOptions) throws Exception
	{
	    JsonArray deleteObjects = new JsonArray(new Object[]{PathBuilder.fromId(id)});
		return (Long)biBus.contentManager.delete(deleteObjects, cmOptions);
	}
	
	/**
	 * Delete the content in contentStore for the provided paths.
	 * @param paths The collection of paths of objects to be deleted.
	 * @param recursive Is delete recursive (children). 
	 * @param force The force delete option.
	 * @return The result of the delete call.
	 * @throws Exception
	 */
	public Long delete(List<String> paths, boolean recursive, boolean force) throws Exception
	{
		JsonObject cmOptions = new JsonObject();
	    cmOptions.put("force", force);
	    cmOptions.put("recursive", recursive);
	    
		return (Long)biBus.contentManager.delete(paths, cmOptions);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Utility functions
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Builds a query options object.
	 * 
	 * @param fields Needs the refProps component of this class.
	 * @param schemaInfo flag passed by REST parameter, signals if schemaInfo should be returned.
	 * @return Returns null if there are no refProps and schemaInfo is false, otherwise the options object.
	 */
	protected JsonObject buildQueryOptions(FieldsQueryParam fields, boolean schemaInfo)
	{
		// Returns null rather than an empty object, so the query gets no options at all when there
		// is nothing to set.
		if (fields.getRefProps() == null && schemaInfo == false) 
		{
			return null;
		}
		
		JsonObject result = new JsonObject();
		
		// set refProps only if not null (null means no trait props)
		if (fields.getRefProps() != null) 
		{
			result.put("refProps", fields.getRefProps());
		}
		
		// set schemaInfo only if it is true
		if (schemaInfo == true) 
		{
			// A false schemaInfo is left out rather than sent as false.
			result.put("schemaInfo", schemaInfo);
		}
		
		return result;
	}

	/**
	 * Builds a cmOptions object for adding objects.
	 * 
	 * @param updateAction
	 * @return Return null if updateAction is null, a cm options object otherwise.
	 */
	protected JsonObject buildAddOptions(String updateAction)
	{
		JsonObject options = null;
		
		if(updateAction != null)
		{
			options = new JsonObject();
			options.put("updateAction", updateAction);
		}
		
		return options;
	}
	
	/**
	 * Verifies that if data contains type than it is identical to passed type.
	 * If data doesn't contain "type", throws a BAD_REQUEST unless the type parameter
	 * has been provided, in which case it is added to the data object.
	 * 
	 * @param data
	 * @param type
	 */
	protected void verifyType(JsonObject data, String type)
	{
		// Mutates data: a missing type is filled in from the parameter. On a mismatch the error
		// reports the type found in data, not the parameter.
		String dataType = data.getString("type");
		if (dataType == null)
		{
			if (type == null)
			{
				throw new HttpException(400, new Message(
						BridgeError.MISSING_PROPERTY, "type"));
			}
			
			data.put("type", type);
		}
		else
		{
			if(type != null && ! type.equals(dataType))
			{
				throw new HttpException(400, new Message(
						BridgeError.INVALID_PROPERTY_VALUE, "type", dataType));
			}
		}
		
	}
	
	/**
	 * This queries the contentmanager directly.
	 */
	protected JsonObject queryNoCache(String path, JsonArray props, JsonObject cqeOptions) throws Exception
	{
		JsonArray data = (JsonArray)biBus.contentManager.query(path, props, null, cqeOptions);
		
		JsonObject result = new JsonObject();
		result.put("objects", data);
		// Put explicitly so the key is present in every result, even as null.
		result.put(CACHE_VALIDATOR, null);
		
		return result;
	}
	
	/**
	 * This queries the content manager with queryM and leverages the cache (if available).
	 */
	protected JsonObject queryCached(String path, JsonArray props, JsonObject cqeOptions) throws Exception
	{
		JsonObject result;
		JsonArray items = new JsonArray();

		// Never null: a missing header gives "". isEtagSupported relies on that.
		String etag = getRequestEtag();
		String cacheValidator = revalidateEtag(path, etag);
		
		// A validator means CM REST answered 304 or 410. No query is run, and the result carries
		// only an empty "objects" array.
		if (cacheValidator != null)
		{
			result = new JsonObject();
			result.put(CACHE_VALIDATOR, cacheValidator);
		}
		else
		{
			// supported ETags were already checked through CM REST, others are passed on to the content manager
			if (isEtagSupported(etag)) {
				// A prefixed ETag that reaches this point was not confirmed by CM REST. It is
				// dropped and sent as "" so the content manager does not check it again.
				etag = null;	
			}

			Map queryRequest = biBus.contentManager.queryRequest(path, props, null, cqeOptions);
			//Call queryRequest with queryM 
			JsonArray queries = new JsonArray();
			queries.add(queryRequest);
			result = (JsonObject)biBus.contentManager.queryMultipleCache(queries, etag == null ? "" : etag);
			
			//Results received from queryM not in same format as queryr.
			//Need them back in query format.
			JsonArray replies = (JsonArray)result.remove("replies");
			if (replies != null)
			{
				for(Object reply: replies)
				{
					//add all query results from each reply to items
					JsonArray queryResult = ((JsonObject)reply).getArray("queryResult");
					items.addAll(queryResult);
				}
			}
		}

		result.put("objects", items);
		return result;
	}
	
	/**
	 * Validates the etag of a path. CmRest is called through this function to allow for error handling.
	 * 
	 * @param path Path of object to validate etag.
	 * @param etag The etag to validate.
	 * @return the HTTP status code of the response received, or 205 if calling the CM REST API failed.
	 */
	protected int validateETag(String path, String etag)
	{
		// Try-with-resources closes the client. The IOException also covers configuration errors
		// thrown by the CmRest constructor.
		try (CmRest cmRest = new CmRest(servletRequest))
		{
			return cmRest.validateEtag(path, etag);
		}
		catch (IOException e)
		{
			logger.warn("Error calling CM REST API, will not use fast Etag validation", e);
			
			// 205 means "fall back to a full query". revalidateEtag treats it as no validator and
			// logs nothing.
			return 205;
		}
	}
	
	/**
	 * Returns corresponding response to etags validation.
	 * Only ETags with the 42- or 41- prefix are validated through the CM REST API.
	 * 
	 * @param path Path of object to validate etag.
	 * @param etag The etag to validate.
	 * @return
	 * null to signal to get cache data
	 * GONE to signal object doesn't exist
	 * Returning etag resource has not changed
	 */
	protected String revalidateEtag(String path, String etag)
	{
		//Case: etag without supported prefix
		if (!isEtagSupported(etag))
		{
			return null;
		}
		
		//Case: etag with supported prefix
		String cacheValidator = null;
		int status = validateETag(path, etag);

		// 410 maps to "GONE" and 304 to the ETag itself. Any other status gives null, which forces
		// a full query. Statuses other than 205 are also logged.
		if (status == 410)
		{
			cacheValidator = "GONE";
		}
		else if (status == 304)
		{
			cacheValidator = etag;
		}
		else if (status != 205)
		{
			logger.warn("validateETag returned unexpected result: " + status);
		}

		return cacheValidator;
	}

	/**
	 * Verify that the Etag provided is supported by the REST API
	 */
	private boolean isEtagSupported(String etag) 
	{
		// Throws on a null etag. Callers pass the value from getRequestEtag(), which is never
		// null.
		return etag.startsWith(ETAG_PRIVATE_PREFIX) || // 42
			   etag.startsWith(ETAG_PUBLIC_PREFIX); //41
	}

	/**
	 * Returns correctly formated Etag variable.
	 * @return Etag with double quotes removed.  Empty string if etag doesn't exist.
	 */
	protected String getRequestEtag()
	{
		String s = servletRequest.getHeader("If-None-Match");
		if (s == null)
		{
			return "";
		}
		
		// Ideally we should validate the ETag more carefully
		
		if (s.length() > 2 && s.charAt(0) == '\"' && s.charAt(s.length() - 1) == '\"')
		{
			s = s.substring(1, s.length() - 1);
		}
		
		return s;
	}
}
