/*
 * Shared logic for REST resources that read a stored object's baseModule or its smartsModule
 * children. A GET builds a BaseModuleEtag from the request and asks CmRest whether the cached
 * validator is still current. It then either answers 304 or resolves the target id and queries it.
 * The same etag field is later filled by getEtagFromCacheValidator, so getBaseModule or
 * getSmartsModules must run first. Which parent holds the baseModule depends on the store object's
 * type, which is cached per instance.
 */
package com.ibm.bi.content.apps.resources;

import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.norbevia.content.core.exceptions.RestException;
import com.ibm.bi.content.apps.utils.CmRest;
import com.ibm.bi.content.apps.utils.FieldsQueryParam;
import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.ArrayUtils;

public class BaseModuleObject extends BaseResource
{
	public static final String BASEMODULE = "baseModule";

	public static final String MODULE = "module";

	public static final String SOCIAL_MEDIA_PROJECT = "socialMediaProject";

	public static final String REPORTVERSION = "reportVersion";

	public static final String SMARTSMODULE = "smartsModule";
	
	private static final String DEFAULT_BASEMODULE_PROPS = "physicalDefinition,physicalAnalytics,baseDefinition,baseAnalytics";
	
	private static final String DEFAULT_SMARTMODULE_PROPS = "smartsData";
	
	/**
	 * Rebuilt for each GET from the request header. checkPreconditions and
	 * getEtagFromCacheValidator read it without a null check.
	 */
	protected BaseModuleEtag etag = null;
	
	/**
	 * Cache data about the last objectID/type passed to {@link #getObjectType(String)}.
	 */
	private String matchedId = null;
	/**
	 * Paired with matchedId, so repeated type checks on the same id during one request query the
	 * store only once.
	 */
	private String matchedType = null;

	protected String createReportVersionObject(String storeID) throws Exception
	{
		JsonObject reportVersionProperties = new JsonObject();
		List<?> results = addObject(storeID, REPORTVERSION, reportVersionProperties);
		return getObjectIdPropertyFromResults(results);
	}

	protected String getObjectStoreID(String path) throws Exception
	{
		// Only the id property is requested, since callers need nothing else from the object.
		JsonObject obj = querySingleObject(path, new JsonArray("id"), null);
		return (obj == null) ? null : obj.getString("id");
	}

	protected JsonArray getProperties(String defaults)
	{
		return new FieldsQueryParam(servletRequest.getParameter("fields"), defaults).getProperties();
	}

	/**
	 * Determines if baseModule objects are stored under a reportVersion ancestor
	 * @param storeID
	 * @throws Exception
	 */
	protected boolean isBaseModuleStoredUnderReportVersion(String storeID) throws Exception
	{
		String objectType = getObjectType(storeID);

		// Only these two types keep their baseModule under a reportVersion child; all other types
		// hold it directly.
		return "dataSet2".equals(objectType) || "uploadedFile".equals(objectType);
	}

	protected RestException invalidParentException(String storeID) throws Exception
	{
		return invalidObjectIdException(storeID, "Path parameter ID does not represent a valid parent.");
	}

	@Override
	protected String getObjectType(String storeID) throws Exception
	{
		if (! storeID.equals(matchedId)) {
			matchedId = storeID;
			matchedType = super.getObjectType(storeID);
			if (matchedType == null) throw invalidParentException(storeID);
		}
		return matchedType;
	}
			
	protected String getObjectIdPropertyFromResults(List<?> results) throws Exception
	{
		// A single match is required; zero or several results give null.
		JsonArray objects = (JsonArray) results;
		if(objects != null && objects.size() == 1)
		{
			JsonObject object = objects.getObject(0);
	
			return object != null ? object.getString("id") : null;
		}
	
		return null;
	}

	protected Response getBaseModule(String storeID) throws Exception 
	{
		String bmID;

		etag = new BaseModuleEtag(servletRequest);

		Response result = checkPreconditions(false);

		if (result != null) return result;

		// A non-null id here means the precondition check kept it, which saves the parent lookup.
		bmID = etag.getObjectId();

		if (bmID == null) {
			bmID = getBaseModuleID(storeID);
			etag.setObjectId(bmID);
		}

		return queryObject(PathBuilder.fromId(bmID), getProperties(DEFAULT_BASEMODULE_PROPS));
	}

	protected Response getSmartsModules(String storeID) throws Exception
	{
		String parentId;
		
		etag = new BaseModuleEtag(servletRequest);

		Response result = checkPreconditions(true);

		if (result != null) return result;

		parentId = etag.getObjectId();

		if(parentId == null){
			parentId = getSmartsParentId(storeID);

			etag.setObjectId(parentId);
		}

		// Targets the smartsModule children of the resolved parent, optionally filtered by tags
		// below.
		PathBuilder path = new PathBuilder()
			.id(parentId)
			.children(SMARTSMODULE);
		
		addTagsToPath(path);
		
		return queryObject(path.toString(), getProperties(DEFAULT_SMARTMODULE_PROPS));
	}

	protected String getSmartsParentId(String storeID) throws Exception
	{
		String objectType = getObjectType(storeID);

		// A module is its own parent, a socialMediaProject uses its module child, and any other
		// type uses its baseModule.
		if (MODULE.equals(objectType)) {

			return storeID;

		} else if (SOCIAL_MEDIA_PROJECT.equals(objectType)) {

			return getModuleID(storeID);

		} else { // For other base module containers

			return getBaseModuleID(storeID);
		}
	}

	protected void addTagsToPath(PathBuilder path) throws Exception {
		String[] tags = getArrayQueryParam("tags");
		
		if(ArrayUtils.isNotEmpty(tags)) {
			path.oneOf("@tags", tags);
		}
	}
	
	/**
	 * Checks the validity of the stored Etag.
	 * @param forSmarts Whether we are checking for SMARTS data.
	 * @return a Not Modified (304) response if the stored Etag is still valid, otherwise null.
	 * 
	 * @throws Exception 
	 */
	protected Response checkPreconditions(boolean forSmarts) throws Exception {
		// Status 304 yields Not Modified. Status 205 drops only the validator and keeps the id for
		// the full GET. Any other status, including 0 from a failed call, drops both, so the id is
		// resolved again.
		if(etag.getCacheValidator() != null) {
			int status = doCheckPreconditions(forSmarts);

			if (status == HttpServletResponse.SC_NOT_MODIFIED)
			{
				return Response.notModified().build();
			}
			else
			{
				etag.setCacheValidator(null);

				if(status != HttpServletResponse.SC_RESET_CONTENT){
					etag.setObjectId(null);
				}
			}
		}

		return null;
	}

	protected Response queryObject(String path, JsonArray props) throws Exception
	{
		// The cast assumes queryMultipleCache returns a single JsonObject for this path.
		JsonObject object = (JsonObject) queryMultipleCache(path, props, null);
		return wrapResult(object).build();
	}

	private String getModuleID(String storeID) throws Exception
	{
		String id = getObjectStoreID(getModulePath(storeID));

		if (id == null) throw invalidParentException(storeID);

		return id;
	}

	private String getModulePath(String storeID) 
	{
		return new PathBuilder()
			.id(storeID)
			.children(MODULE)
			.toString();
	}

	protected String getBaseModuleID(String storeID) throws Exception
	{
		String id = getObjectStoreID(getBaseModulePath(storeID));

		if (id == null) throw invalidParentException(storeID);

		return id;
	}

	private String getBaseModulePath(String storeID) throws Exception
	{
		String parentId = storeID;

		// For an uploadedFile, the path goes from storeID to its last reportVersion, then to that
		// version's last baseModule.
		if (isBaseModuleStoredUnderReportVersion(storeID))
		{
			parentId = getReportVersionStoreID(storeID);

			if (parentId == null) throw invalidParentException(storeID);
		}

		return new PathBuilder()
			.id(parentId)
			.children(BASEMODULE)
			.last()
			.toString();
	}

	private String getReportVersionStoreID(String storeID) throws Exception
	{
		String path = new PathBuilder()
			.id(storeID)
			.children(REPORTVERSION)
			.last()
			.toString();

		return getObjectStoreID(path);
	}

	private int doCheckPreconditions(boolean forSmarts) throws Exception
	{
		// Validation targets the same object the etag names. For SMARTS data it targets that
		// object's smartsModule collection instead.
		PathBuilder path = new PathBuilder()
			.id(etag.getObjectId());

		if (forSmarts) {
			path.children(SMARTSMODULE);
		}
		
		try (CmRest cmRest = new CmRest(servletRequest))
		{
			return cmRest.validateEtag(path.toString(), etag.getCacheValidator());
		}
		catch (ContentException ce)
		{
			// Returning 0 matches neither 304 nor 205, so checkPreconditions clears the etag and a
			// full query follows.
			logger.warn("Error calling CM REST API, will not use fast Etag validation", ce);

			// Continue by performing a full GET
			return 0;
		}
	}

	protected Response deleteObjects(String path) throws Exception {
		JsonArray objects = new JsonArray(path);
		    
		BiBus bus = getNewBiBus();
		// The delete result is cast to Long and reported as the count of deleted objects.
		Long count = (Long) bus.contentManager.delete(objects, buildDeleteOptions());
	
		return wrapCount(count);
	}

	@Override
	protected EntityTag getEtagFromCacheValidator(Map data)
	{
		// Takes the validator from the fetched data and pairs it with the id resolved earlier. A
		// NOT_SUPPORTED validator yields no ETag.
		etag.setCacheValidator(((JsonObject)data).getString("cacheValidator"));
		return etag.toETag();
	}

	@Override
	protected String getRequestEtag() {
		// This path does not support fast etag lookups from the request
		return "";
	}
}
