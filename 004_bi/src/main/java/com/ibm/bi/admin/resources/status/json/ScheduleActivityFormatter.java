/*
 * Builds display records for schedules, filling in the owner's and the parent runnable's names
 * from the content store. process first collects distinct owner search paths (from the first
 * credential, with the credential step removed) and distinct parent search paths. It then sends
 * all their lookups in one queryMultiple call and indexes the replies by the searchPath each reply
 * reports. A second pass over the same schedules copies selected fields and attaches a "user" and
 * a "runnable" object whose names come from those indexes. The records are returned under "data",
 * and any exception is rethrown as AdminException.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScheduleActivityFormatter implements IPipeline {

	private static final String ACTIVE = "active";
	private static final String ANCESTORS = "ancestors";
	private static final String CREDENTIAL = "credential";
	private static final String DEFAULT_NAME = "defaultName";
	private static final String ID = "id";
	private static final String MODIFICATION_TIME = "modificationTime";
	private static final String PARENT = "parent";
	private static final String OUTPUT_DATA = "data";
	private static final String PERMISSIONS = "permissions";
	private static final String POSITION = "position";
	private static final String PRIORITY = "priority";
	private static final String RUNNABLE = "runnable";
	private static final String SCHEDULE = "schedule";
	private static final String SCHEDULES = "schedules";
	private static final String SEARCH_PATH = "searchPath";
	private static final String TENANT_ID = "tenantID";
	private static final String TYPE = "type";
	/**
	 * Placeholder written whenever a source field or a name lookup is missing.
	 */
	private static final String UNAVAILABLE = "";
	private static final String USER = "user";
	private static final String USER_NAME = "userName";

	/**
	 * Properties requested for parent paths; owner paths use the next array, which also asks for
	 * userName.
	 */
	private static final JsonArray PROP_ARRAY_FOR_DEFAULT_NAME = new JsonArray(new Object[]{
			DEFAULT_NAME, SEARCH_PATH});
	private static final JsonArray PROP_ARRAY_FOR_DEFAULT_AND_USER_NAME = new JsonArray(new Object[]{
			DEFAULT_NAME, USER_NAME, SEARCH_PATH});
	
	private BiBus biBus;
	
	public ScheduleActivityFormatter(BiBus biBus) {
		this.biBus = biBus;
	}
	
	@Override
	public JsonObject process(JsonObject jsonInput) throws IOException {
		
			try {
				JsonArray schedules = jsonInput.getArray(SCHEDULES);
				
				List requests = new ArrayList();
				Set<String> ownerSearchPathSet = new HashSet<String>();
				Set<String> parentSearchPathSet = new HashSet<String>();
				Map<String, String> searchPathDefaultNameMap = new HashMap<String, String>();
				Map<String, String> searchPathUserNameMap = new HashMap<String, String>();
				
				// The sets collapse schedules that share an owner or parent, so each path is
				// looked up once however many schedules use it.
				for(int i=0; i<schedules.size(); i++)
				{
					JsonObject item = (JsonObject)schedules.get(i);
					
					JsonArray credentials = item.getArray(CREDENTIAL);
					if(credentials != null && credentials.size() > 0)
					{
						JsonObject credential = (JsonObject)credentials.get(0);
						String key = SEARCH_PATH;
						String searchPath = credential.getString(key);						
						
						// Only credential paths containing the credential step are collected. For
						// any other path no owner lookup is made, and the second pass finds its
						// names only if a parent lookup returned that same path.
						if(searchPath != null && searchPath.contains("/credential[@name='Credential']"))
						{
							searchPath = searchPath.replace("/credential[@name='Credential']", "");
							
							ownerSearchPathSet.add(searchPath);
						}
					}
					
					JsonArray parents = item.getArray(PARENT);
					if(parents != null && parents.size() > 0)
					{
						JsonObject parent = (JsonObject)parents.get(0);
						String key = SEARCH_PATH;
						String searchPath = parent.getString(key);

						parentSearchPathSet.add(searchPath);
					}					
				}
				
				if(!ownerSearchPathSet.isEmpty())
				{
					for(String searchPath : ownerSearchPathSet)
					{	
						Map ownerName = biBus.contentManager.queryRequest(searchPath, PROP_ARRAY_FOR_DEFAULT_AND_USER_NAME, null, null);
						requests.add(ownerName);
					}
				}
				
				if(!parentSearchPathSet.isEmpty())
				{
					for(String searchPath : parentSearchPathSet)
					{		
						Map scheduleName = biBus.contentManager.queryRequest(searchPath, PROP_ARRAY_FOR_DEFAULT_NAME, null, null);
						requests.add(scheduleName);
					}
				}
							
				

				if(!requests.isEmpty())
				{
					// All collected requests are passed together in this single queryMultiple
					// call.
					List<JsonObject> reply = biBus.contentManager.queryMultiple(requests);
					
					for(JsonObject obj : reply)
					{
						JsonArray response = obj.getArray("queryResult");
						if(response != null && response.size() > 0)
						{
							// Only the first queryResult entry is used, keyed by the searchPath it
							// reports, so a later lookup matches only if that path equals the
							// stripped path built in the second pass. userName is stored only when
							// the reply has it, and only owner queries request it.
							searchPathDefaultNameMap.put(response.getObject(0).getString("searchPath"), response.getObject(0).getString(DEFAULT_NAME));
							
							if(response.getObject(0).containsKey(USER_NAME))
							{
								searchPathUserNameMap.put(response.getObject(0).getString("searchPath"), response.getObject(0).getString(USER_NAME));
							}
						}	
					}
				}
				
				ArrayList<JsonObject> outputList = new ArrayList<JsonObject>();
				
				for(int i=0; i<schedules.size(); i++)
				{
					JsonObject schedule = schedules.getObject(i);
					JsonObject output = new JsonObject();
					
					output.put(TYPE, SCHEDULE);
					output.put(ID, schedule.get(ID));
					output.put(PRIORITY, schedule.get(PRIORITY));
					output.put(PERMISSIONS, schedule.get(PERMISSIONS));
					output.put(MODIFICATION_TIME, schedule.get(MODIFICATION_TIME));
					output.put(POSITION, schedule.get(POSITION));
					
					boolean activeStatus = false;
					
					// active is written as a plain boolean that is false unless the source says
					// true.
					if(schedule.getBoolean(ACTIVE) == true)
						activeStatus = true;
					
					output.put(ACTIVE, activeStatus);
					
					// tenantID is copied only when the source has it; the fields above are put
					// whether or not they exist.
					if(schedule.containsKey(TENANT_ID))
						output.put(TENANT_ID, schedule.get(TENANT_ID));
					
					JsonObject user = new JsonObject();
					JsonArray credential = schedule.getArray(CREDENTIAL);

					if(credential != null && credential.size() > 0)
					{
						String searchPath = credential.getObject(0).getString(SEARCH_PATH);
						
						// Same suffix removal as in the first pass, so the key matches the path
						// that was queried.
						if(searchPath != null && searchPath.contains("/credential[@name='Credential']"))
							searchPath = searchPath.replace("/credential[@name='Credential']", "");
							
						String defaultName = searchPathDefaultNameMap.containsKey(searchPath) ? searchPathDefaultNameMap.get(searchPath) : UNAVAILABLE;
						String userName = searchPathUserNameMap.containsKey(searchPath) ? searchPathUserNameMap.get(searchPath) : UNAVAILABLE;
						user.put(DEFAULT_NAME,  defaultName);
						
						// A user name stored as null is written as the placeholder, so "user"
						// always gets both "defaultName" and "userName".
						if(userName != null)
							user.put(USER_NAME, userName);
						else
							user.put(USER_NAME, UNAVAILABLE);
					}
					else
					{
						user.put(DEFAULT_NAME, UNAVAILABLE);
						user.put(USER_NAME, UNAVAILABLE);
					}
					
					output.put(USER, user);	
					
					JsonObject runnable = new JsonObject();
					JsonArray parent = schedule.getArray(PARENT);
					
					if(parent != null && parent.size() > 0)
					{
						String searchPath = parent.getObject(0).getString(SEARCH_PATH);
						String defaultName = searchPathDefaultNameMap.containsKey(searchPath) ? searchPathDefaultNameMap.get(searchPath) : UNAVAILABLE;
						String type = parent.getObject(0).getString(TYPE);
						String id = parent.getObject(0).getString(ID);
						runnable.put(ID, id);	
						runnable.put(TYPE, type);	
						runnable.put(DEFAULT_NAME, defaultName);	
					}
					else
					{
						runnable.put(ID, UNAVAILABLE);
						runnable.put(TYPE, UNAVAILABLE);
						runnable.put(DEFAULT_NAME, UNAVAILABLE);
					}
					
					JsonArray ancestors = schedule.getArray(ANCESTORS);
					
					if(ancestors != null && ancestors.size()> 0) {
						// This removes the last ancestor from the schedule's own array before use,
						// so the source schedule's ancestors array is shortened too.
						// runnable.ancestors holds the remaining entries, each with "_meta"
						// removed.
						ancestors.remove(ancestors.size()-1);
						ancestors = processAncestors(ancestors);
						runnable.put(ANCESTORS, ancestors);
					} else {
						// With no ancestors the field holds the placeholder string rather than an
						// array, so readers must handle both shapes.
						runnable.put(ANCESTORS, UNAVAILABLE);
					}
					
					output.put(RUNNABLE, runnable);
					
					outputList.add(output);					
				}
				
				searchPathDefaultNameMap.clear();
				searchPathUserNameMap.clear();
				ownerSearchPathSet.clear();
				parentSearchPathSet.clear();
					
				JsonObject retVal = new JsonObject();
				// The output holds only the per-schedule records, in the same order as the input
				// schedules.
				retVal.put(OUTPUT_DATA, outputList);

				return retVal;
			} catch (Exception e) {
				throw new AdminException(e);
			}
	
			

	}
	
	/**
	 * Edits the given array's entries in place and returns that same array.
	 */
	private JsonArray processAncestors(JsonArray ancestors) {
		 for(int i=0; i<ancestors.size(); i++) {
			JsonObject item = ancestors.getObject(i);
			item.remove("_meta");
		 }
		
		 return ancestors;
	}

	@Override
	public PipelineType getType() {
		return PipelineType.FORMATTER;
	}

}
