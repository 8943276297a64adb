/*
 * Answers schedule status queries by turning a request's "filters" object into a content-manager
 * search path, fetching matching schedules over REST, and reshaping the response through a
 * JsonBridge pipeline. initPipelineFilters adds time and task-type stages that act on the fetched
 * data, while initScheduleSearchFilter appends server-side filter terms to searchFilters and may
 * widen internalScope. Both query methods then mark the response with a scheduleType value and a
 * list of subscription report ids before transforming it. searchFilters is only ever appended to,
 * and jsonBridge is emptied only by queryResult.
 */
package com.ibm.bi.admin.resources.status.providers;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.admin.resources.status.json.CredentialTranslator;
import com.ibm.bi.admin.resources.status.json.DataItemToDefaultName;
import com.ibm.bi.admin.resources.status.json.JsonBridge;
import com.ibm.bi.admin.resources.status.json.ScheduleSearchFormatter;
import com.ibm.bi.admin.resources.status.json.ScheduleSumSFormatter;
import com.ibm.bi.admin.resources.status.json.TaskTypeFilter;
import com.ibm.bi.admin.resources.status.json.TimeScopeFilter;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleSearchProvider implements IStatusProvider{

	private static final Logger logger = LoggerFactory.getLogger(ScheduleSearchProvider.class);
	/**
	 * Attributes requested for each schedule in the search; static and filled once by the
	 * initializer below, so every instance shares it.
	 */
	private static List<String> properties = new ArrayList<String>(); 
	/**
	 * Base search term; filter terms are appended as "&filter=name|value", e.g. priority 3 with
	 * status enabled gives "type|schedule&filter=priority|3&filter=active|true".
	 */
	private String searchFilters = "type|schedule";
	/**
	 * Scope passed to the search path by queryResult only; switched to "default" when a user
	 * filter is present.
	 */
	private String internalScope = "none";
	private JsonBridge jsonBridge;
	
	private HttpServletRequest request;
	
	static
	{
		properties.add("owner");
		properties.add("modificationTime");
		properties.add("tenantID");
		properties.add("id");
		properties.add("ancestors");
		properties.add("defaultName");
		properties.add("credential");
		properties.add("active");
		properties.add("priority");
	}
	
	public ScheduleSearchProvider(HttpServletRequest request)
	{
		jsonBridge = new JsonBridge();
		this.request = request;
	}
	
	/**
	 * Adds client-side stages: a modificationTime window, open-ended when endTime is absent
	 * (endTime without startTime adds nothing), and a task-type filter from objectClass.
	 */
	private void initPipelineFilters(JsonObject filters) throws IOException
	{
		if (filters.containsKey("startTime"))
		{
			if (filters.containsKey("endTime"))
			{
				jsonBridge.addPipeline(new TimeScopeFilter("modificationTime",
						filters.getString("startTime"), filters.getString("endTime")));
			}
			else
			{
				jsonBridge.addPipeline(new TimeScopeFilter("modificationTime",
						filters.getString("startTime")));				
			}
		}
		if (filters.containsKey("objectClass"))
		{
			jsonBridge.addPipeline(new TaskTypeFilter(filters.getString("objectClass")));
		}
	}
	
	private static String encodeValue(String value) throws UnsupportedEncodingException
	{
		// URLEncoder writes spaces as "+", which is swapped for "%20"; a literal "+" was already
		// encoded as "%2B", so "a b+c" becomes "a%20b%2Bc".
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}
	
	/**
	 * Appends one term per recognized key in the fixed order priority, user, owner, tenantID,
	 * status; other keys are ignored here.
	 */
	private void initScheduleSearchFilter(JsonObject filters) throws IOException
	{
		// priority filter
		if(filters.containsKey("priority")){
			String priority = filters.getString("priority");
			searchFilters += "&filter="+"priority|"+encodeValue(priority);
		}
		// user filter
		if (filters.containsKey("user"))
		{
			String userId = filters.getString("user");
			logger.debug("userId passed by 'user' filter: "+userId);
			String searchFilter = "owner|"+encodeValue(userId);
			// A user filter widens the scope whether or not the credential lookup below succeeds.
			internalScope = "default";
			//let's try to get credential from user
			try (RESTClient client = RESTClientFactory.getInstance().getClient(request)) {
				StringBuilder itemsPath = new StringBuilder();
				itemsPath.append("/bi/v1/objects/").append(encodeValue(userId)).append("/items");
				JsonObject userItems = client.getResource(itemsPath.toString(), "application/json");
				if (userItems.containsKey("data")){
					JsonArray data = userItems.getArray("data");
					logger.debug("userId items : "+data);
					for(int i=0; i<data.size(); i++){
						JsonObject item = data.getObject(i);
						if(item.containsKey("type") && item.getString("type").equalsIgnoreCase("credential")){
							String credentialId = item.getString("id");
							logger.debug("credential.id retrieved: "+credentialId);
							searchFilter = "credential|"+encodeValue(credentialId);
							break;
						}
					}
				}
				// With no credential item, or no data array, the owner term built above is used.
				searchFilters += "&filter="+searchFilter;
			} 
			catch (Exception e)
			{
				// Any failure of the lookup falls back to filtering by owner instead of failing
				// the query.
				logger.error("Cannot get schedule from 'user' filter value = "+userId);
				searchFilters += "&filter="+searchFilter;
			}
		}
		// owner filter
		if (filters.containsKey("owner"))
		{
			String ownerId = filters.getString("owner");
			searchFilters += "&filter="+"owner|"+encodeValue(ownerId);
		}	
		// tenantID filter
		if (filters.containsKey("tenantID"))
		{
			String tenantId = filters.getString("tenantID");
			searchFilters += "&filter="+"tenantID|"+encodeValue(tenantId);
		}	
		// status filter
		if (filters.containsKey("status"))
		{
			String statusStr = filters.getString("status");
			// "all" adds no term; "true" or "enabled" in any case maps to active|true, and any
			// other value, such as "disabled", to active|false.
			if(!"all".equalsIgnoreCase(statusStr)) {					
				if(statusStr.equalsIgnoreCase("true") || statusStr.equalsIgnoreCase("enabled")){
					statusStr = "true";
				}
				else {
					statusStr = "false";
				}
				searchFilters += "&filter="+"active|"+statusStr;
			}
		}		
		logger.debug("search url is : "+searchFilters);
	}

	/**
	 * Builds a summary: filter stages and search terms when filters exist, then
	 * ScheduleSumSFormatter; unlike queryResult it neither clears jsonBridge nor passes
	 * internalScope to the search path.
	 */
	@Override
	public JsonObject querySummary(JsonObject specJson) {
		logger.debug("querySummary enter");
		logger.debug("specJson :"+specJson);

		try (RESTClient client = RESTClientFactory.getInstance().getClient(request))
		{
			JsonObject filters = getFilters(specJson);
			JsonObject requestObject = specJson;
			if (requestObject.containsKey("filters"))
			{
				// Set pipeline filters according to API filters
				initPipelineFilters(requestObject.getObject("filters"));
				initScheduleSearchFilter(requestObject.getObject("filters"));
			}
			logger.debug("searchFilters : "+searchFilters);
			jsonBridge.addPipeline(new ScheduleSumSFormatter());

			String searchPath = Utils.getSearchPath("cm",searchFilters, properties, Utils.getPageSize(requestObject));
			JsonObject resources = client.getResource(searchPath, "application/json");
			logger.debug("querySummary : " + resources);

			addIncludeSchedulesFlag(resources, filters);
			addSubscriptions(resources, client);
		
			return jsonBridge.transform(resources);
		} catch (IOException e) {
			// Only IOException is wrapped here; an AdminException from querySubscriptions passes
			// through unchanged.
			throw new AdminException(e);
		}
	}
	
	/**
	 * Fetches all subscriptions with the platform subscription media type; any failure is printed
	 * and rethrown as AdminException, which aborts the calling query.
	 */
	private JsonArray querySubscriptions(RESTClient client, JsonObject specJson) {
		logger.debug("querySubscriptions enter");
		logger.debug("specJson :"+specJson);
		
			try {
				String subscriptionPath = Utils.getSubscriptionsPath();
				return client.getResources(subscriptionPath, "application/vnd.ibm.bi.platform.subscription+json");
				}
			catch (Exception e){
				e.printStackTrace();
				throw new AdminException(e);
			}
	
	}
	/**
	 * Builds the detailed result: clears earlier stages, adds filter stages, then owner and user
	 * name lookup, formatting and credential translation over BiBus, and searches with
	 * internalScope.
	 */
	@Override
	public JsonObject queryResult(JsonObject requestObject) {
		String searchAPI = null;
		try{
			JsonObject filters = getFilters(requestObject);
			// Clearing drops stages added by earlier calls on this instance; searchFilters and
			// internalScope keep their values.
			jsonBridge.clear(); //clear before set filters
			if (filters != null)
			{
				// Set pipeline filters according to API filters
				initPipelineFilters(filters);
				initScheduleSearchFilter(requestObject.getObject("filters"));
			}

			logger.debug("searchFilters : "+searchFilters);

			SoapContext soapContext = new SoapContext(request);
			BiBus biBus = new BiBus(soapContext, "/");
			
			jsonBridge.addPipeline(new DataItemToDefaultName(biBus, "owner"));
			jsonBridge.addPipeline(new DataItemToDefaultName(biBus, "user"));
			jsonBridge.addPipeline(new ScheduleSearchFormatter());
			jsonBridge.addPipeline(new CredentialTranslator(biBus, request.getLocale()));
			searchAPI = Utils.getSearchPath("cm",searchFilters, properties, Utils.getPageSize(requestObject),internalScope);
			logger.debug("Search API used : "+searchAPI);
			try (RESTClient client = RESTClientFactory.getInstance().getClient(request)) {
			JsonObject resources = client.getResource(searchAPI, "application/json");		
			
			logger.debug("queryResult : " + resources);
			addIncludeSchedulesFlag(resources, filters);
			addSubscriptions(resources, client);

			JsonObject output = jsonBridge.transform(resources);
		
			return output;
			}
		} 
		catch (Exception e) {
			// Any exception thrown in the body, including one already an AdminException, is
			// wrapped in a new AdminException.
			throw new AdminException(e);
		}
	}
	
	/**
	 * Adds a "subscriptions" array holding one {reportId: id} object per fetched subscription that
	 * has an id; a response already holding the key is left as is, and a null fetch adds nothing.
	 */
	private void addSubscriptions(JsonObject requestObject, RESTClient client)
	{
		if(!requestObject.containsKey("subscriptions")) {
			JsonArray subscriptionsArr = querySubscriptions(client, requestObject);
			if (subscriptionsArr != null)
			{
				JsonArray newSubscriptionArr = new JsonArray();
				for (int i = 0; i < subscriptionsArr.size(); i++)
                {
					JsonObject sub = subscriptionsArr.getObject(i);
					if (sub.containsKey("id"))
					{
						JsonObject reportId = new JsonObject();
						reportId.put("reportId", sub.get("id"));
						newSubscriptionArr.add(reportId);
                	}
                }
			requestObject.put("subscriptions", newSubscriptionArr); 
			}		
		}
	}
	
	/**
	 * Sets scheduleType only when the response lacks it: all, schedulesOnly or subscriptionsOnly
	 * in any case is stored in that spelling, any other filter value adds nothing, and no filter
	 * defaults to all.
	 */
	private void addIncludeSchedulesFlag (JsonObject requestObject, JsonObject filters)
	{
		if(!requestObject.containsKey("scheduleType")) {
			if (filters!= null && filters.containsKey("scheduleType"))
			{
				if (filters.getString("scheduleType").compareToIgnoreCase("all") == 0){
					requestObject.put("scheduleType", "all");
				}
				else if (filters.getString("scheduleType").compareToIgnoreCase("schedulesOnly") == 0){
					requestObject.put("scheduleType", "schedulesOnly");
				}
				else if (filters.getString("scheduleType").compareToIgnoreCase("subscriptionsOnly") == 0){
					requestObject.put("scheduleType", "subscriptionsOnly");
				}				

			}
			else {
				requestObject.put("scheduleType", "all");
			}
		}
	}

	/**
	 * Returns null when the request is null or has no filters key; callers treat null as no
	 * filtering.
	 */
	private JsonObject getFilters(JsonObject requestObject)
	{
		JsonObject filters = null;
		if (requestObject != null && requestObject.containsKey("filters"))
		{
			filters = requestObject.getObject("filters");
		}
		return filters;
	}

	/**
	 * Each page navigation method here returns null, and release has no effect.
	 */
	@Override
	public JsonObject queryNextPage(JsonObject primaryRequest)
	{
		return null;
	}

	@Override
	public JsonObject queryPreviousPage(JsonObject primaryRequest)
	{
		return null;
	}

	@Override
	public JsonObject queryLastPage(JsonObject primaryRequest)
	{
		return null;
	}

	@Override
	public JsonObject queryFirstPage(JsonObject primaryRequest)
	{
		return null;
	}

	@Override
	public void release(JsonObject primaryRequest)
	{
	
	}
}
