/*
 * Reads report data from Content Manager through a BiBus created per call. getModificationTime
 * fetches one property and insists it is non-empty. getSpec checks the object's type and
 * modification time, then queries the report service and copies the specification and its
 * modification time into the cache entry. The instance keeps the routing server group found by its
 * first getSpec, and getCMPropertiesCached records the last entity tag it derived for getCMETag.
 */
package com.ibm.bi.report.utilities;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiHandlerBase;
import com.ibm.bi.report.utilities.cache.CacheEntry;
import com.ibm.bi.soap.services.BiBus;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.EntityTag;

public class QuerySpecCM extends RestApiHandlerBase implements BiBusQueryInterface{
	/**
	 * Filled on the first getSpec from the report's own property and reused by later calls on the
	 * same instance to skip asking for it again.
	 */
	private String routingServerGroup = null;
	private EntityTag cmETag = null;
	
	public QuerySpecCM ( BusRequestContext busRequestContext )
	{
		super ( busRequestContext );
	}
	
	@Override
	public String getModificationTime(String norbeviaStoreID) throws Exception {
		String modificationTime = null;
		BiBus biBus = createBiBus();
		//  Grab the lastModified time from CM to see has the REPORT been updated.
		String storeID = Util.getSearchPathFromId ( norbeviaStoreID );

		JsonObject cmProperties = RestApiHandlerBase.getCMProperties(biBus, storeID,
				"modificationTime");

		if (cmProperties != null)
			modificationTime = RestApiHandlerBase.getProperty(cmProperties, "modificationTime");

		if ( !Util.containsString(modificationTime) )
			throw new Exception("Unable to find last modification time from cm query result, " + norbeviaStoreID);

		return modificationTime;
	}

	@Override
	public void getSpec(String norbeviaStoreID, CacheEntry data) throws Exception
	{
		final String searchPath = Util.getSearchPathFromId ( norbeviaStoreID );
		BiBus biBus = createBiBus();
		JsonObject cmProperties = null;

		// if we know routingServerGroup, it means we have done the
		// getRoutingServerGroup() once.
		if(routingServerGroup!=null && !routingServerGroup.isEmpty()) {
			cmProperties = getCMProperties(biBus, searchPath, "modificationTime");
		} else {
			cmProperties = getCMProperties(biBus, searchPath, "modificationTime", "routingServerGroup");
			routingServerGroup = RestApiHandlerBase.getProperty(cmProperties, "routingServerGroup");
		}

		if ( cmProperties == null)
		{
			throw new Exception("Failed getting properties of " + searchPath + " from cm.");
		}

		//  check if the object type is supported.
		if ( !Util.isSupportedObjectType(RestApiHandlerBase.getProperty(cmProperties, "type")) ) {
			throw new Exception("Object type of \"" + searchPath + "\" is not supported.");
		}

		String lastModificationTime = getProperty(cmProperties, "modificationTime");
		if ( Util.containsString(lastModificationTime) == false ) {
			throw new Exception("Failed getting modification time of " + searchPath + " from cm, valid storeID?");
		}


		// Get the Routing Server Group
		String sServerGroupName = Util
				.getRoutingServerGroup(getBusRequestContext().getRequest());

		//  If a server group was not given on the request, use the one that was
		//   set on report (routingServerGroup) attribute at design time.
		if ((sServerGroupName== null || sServerGroupName.isEmpty()) && Util.containsString(routingServerGroup)) {
			soapContext.setRoutingServerGroup(routingServerGroup);
			// Recreated after the change so the report query below goes through a bus built from
			// the updated context.
			biBus = createBiBus();
		}

		Map cmQueryResult = null;

		cmQueryResult = biBus.reportService.query(searchPath, 0L, 0L);

		if ( cmQueryResult != null) {
			Map body = (Map) cmQueryResult.get(
					biBus.getJsonFactory().createString("body"));

			// The reply is walked as body.details[0].report; if any step is missing, for example
			// details is an empty array, data is left untouched and no error is raised.
			JsonArray details = body != null && body.containsKey("details")
					? (JsonArray)body.get("details")
							: null;

			JsonObject detailsDotZero = details != null && details.size() > 0
					? (JsonObject)details.get(0)
							: null;

			JsonObject report = detailsDotZero != null && detailsDotZero.containsKey("report")
					? (JsonObject)detailsDotZero.get("report")
							: null;

			if (   report != null
					&& report.containsKey("modificationTime")
					&& report.containsKey("specification")) {
				// Both values come from the same report reply, so the eviction condition matches
				// the spec that was stored with it.
				data.setCachedObject(report.getString("specification"));
				data.setEvictionCondition(report.getString("modificationTime"));
			}
		}
	}

	private static EntityTag getEtagFromCacheValidator ( Map cacheValidatorJsonObject )
	{
		EntityTag eTag = null;
		String cacheValidator = (String)cacheValidatorJsonObject.get("cacheValidator");
		// Yields null when the reply has no cacheValidator or it is NOT_SUPPORTED; otherwise the
		// tag is a checksum of the validator.
		if(cacheValidator!=null && ! "NOT_SUPPORTED".equals(cacheValidator)){
			// use checksum to save space
			eTag = new EntityTag(Util.getChecksum(cacheValidator));
		}
		
		return eTag;
	}
	
	public JsonArray getCMPropertiesCached(BiBus biBus,final String path, List properties,Map options)throws Exception
	{
		JsonArray result = new JsonArray();
		Map queryRequest = biBus.contentManager.queryRequest(path, properties, null, options);
		JsonArray queryArray = new JsonArray();
		queryArray.add(queryRequest);
		String strRequestEtag =  Util.getIfNotMatch(getBusRequestContext().getRequest());
		// The tag taken from the incoming request by Util.getIfNotMatch is sent along with the
		// single-entry query array.
		Map cmQueryResult = biBus.contentManager.queryMultipleCache(queryArray, strRequestEtag);
		if(cmQueryResult != null)
		{
			// Updated on every non-null reply, including to null, and read back by getCMETag.
			cmETag = getEtagFromCacheValidator(cmQueryResult);
			// A matching tag returns the whole reply as the only element; a null request tag never
			// matches.
			if(cmETag != null && cmETag.getValue().equals(strRequestEtag))
			{

				result.add(cmQueryResult);

			}
			else
			{
				try
				{
					if (cmQueryResult.containsKey("replies"))

					{
						List replies = (List)cmQueryResult.get("replies");
						// With no replies, no queryResult or an empty queryResult, the method
						// returns the empty array created at the start, as it does for a null
						// reply.
						if (replies.size()>0)

						{
							Map queryRes = (Map)replies.get(0);
							if ((queryRes!=null) && (queryRes.containsKey("queryResult")))
							{
								JsonArray queryResult = (JsonArray)queryRes.get("queryResult");
								if(queryResult.size()>0)
								{
									result=queryResult;
								}
							}
						}
					}
				}
				catch(Exception ex)
				{
					// Any exception while walking the reply, such as a ClassCastException from an
					// unexpected shape, surfaces as this one message.
					throw new Exception("getCMPropertiesCached: Failed on parsing CM properties.");
				}
			}
		}
		return result;
	}

	public EntityTag getCMETag(){
		return cmETag;
	}
	
	public void setCMETag(EntityTag eTag){
		cmETag = eTag;
	}
}
