package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.ModelFactory;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;
import com.ibm.bi.platform.scheduling.models.schedules.IntradayRecurrence;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo.SCHEDULE_TYPE;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Base class for Content Manager schedule objects.
 */
public abstract class CMSchedule extends CMBase {
    
    /**
     * Name-keyed option JSON; the shown code never reads or writes it.
     */
    protected HashMap<String, JsonObject> options = new HashMap<String, JsonObject>();
    
    /**
     * Field names requested when a schedule is fetched by id. The factory reads "scheduleType"
     * from the result to pick the subclass, "ancestors" feeds getParents and "options" feeds
     * getOptions, so removing any of these breaks those paths.
     */
    private final static String[] fields_array = new String[] {"defaultName", "scheduleType", "active", "everyNPeriods", "startDate",
            "endDate", "endType", "dailyPeriod", "options",
            "intradayRecurrenceInterval", "intradayRecurrenceStart", "intradayRecurrenceEnd", 
            "weeklySunday", "weeklyMonday", "weeklyTuesday", "weeklyWednesday", "weeklyThursday", "weeklyFriday", "weeklySaturday",
            "monthlyAbsoluteDay", "monthlyRelativeDay", "monthlyRelativeWeek",
            "yearlyAbsoluteDay", "yearlyAbsoluteMonth", "yearlyRelativeDay", "yearlyRelativeWeek", "yearlyRelativeMonth",
            "ancestors", "owner.defaultName", "modificationTime", "parameters", "timeZoneID", "triggerName"};
    private static String fields = null;
    static{
    	// Arrays.toString gives "[a, b]"; dropping the spaces and then the brackets yields "a,b".
    	// For example, {"defaultName", "active"} becomes "[defaultName, active]", then
    	// "defaultName,active".
    	String concat = Arrays.toString(fields_array).replaceAll(", ", ",");
    	fields = concat.substring(1, concat.length()-1);
    }

    /**
     * Only the three-argument constructor sets this. With the client-only constructor it stays
     * null, and getScheduleType throws NullPointerException.
     */
    protected SCHEDULE_TYPE type;
    
    /**
     * @return String comma-separated list of the fields retrieved for a schedule
     */
    public static String getFields(){
    	 return fields; 
    }
    
    public CMSchedule(RESTClient client){
    	super(client);
    }
    
    /**
     * CMSchedule constructor
     * @param client REST Client
     * @param json JSON resource representing the content of schedule
     * @param type schedule type
     */
	public CMSchedule(RESTClient client, JsonObject json, SCHEDULE_TYPE type) {
		super(client, json);
		this.type = type;
	}
	
	/**
	 * @return String schedule type
	 */
	public String getScheduleType() {
	    return type.name();
	}
	
	/**
	 * @return boolean returns true if this schedule is an intraday recurrence schedule
	 */
	protected abstract boolean isIntradayRecurrence();
	
	/**
     * Gets the JSON representation when creating or updating schedule
     * @return JsonObject create or update schedule resource
     */
	protected abstract JsonObject createScheduleResource(String name, ScheduleInfo info, Parameter[] parameters, Options options) throws ScheduleException;

	/**
     * @return CMBase[] return array of schedule parent CMBase objects
     */
    public CMBase[] getParents() {
        // Keeps the server's order of "ancestors"; getParent relies on the last entry being the
        // immediate parent.
        JsonArray array = json.getArray("ancestors");
        CMBase[] parents = new CMBase[array.size()];
        for(int i=0; i<array.size(); i++){
            parents[i] = new CMBase(getClient(),array.getObject(i));
        }
        return parents;
    }
    
    /**
     * @return CMBase get the parent of the schedule. 
     */
    public CMBase getParent() {
        CMBase [] parents = getParents();
        // An empty "ancestors" array throws ArrayIndexOutOfBoundsException here.
        return parents[parents.length-1];
    }

	/**
	 * Calls the REST service to create schedule.
	 * 
	 * @param parent    parent of the schedule
	 * @param name      schedule name
	 * @param scheduleInfo      schedule info
	 * @param parameters    parameter list needed by this schedule
	 * @param options   options that the schedule needs to handle
	 * @return String  return the id of the created schedule
	 * @throws IOException      if CM system connection failed
	 * @throws ScheduleException    if system level error occurred
	 */
    public String create(String parent, String name, ScheduleInfo scheduleInfo, Parameter[] parameters, Options options) throws IOException, ScheduleException {
        // Rejected before the resource is built, so no credential lookup or request happens.
        if (scheduleInfo == null) {
            throw new ScheduleException(SchedulingMessageKeys.schedule_undefined);
        }

        JsonObject resource = null;
        // Builds the resource and also replaces this object's json with it.
        resource = createScheduleResource(name, scheduleInfo, parameters, options);
        // A new schedule is posted into the parent's "items" collection.
        createResource(BIService.getPath("objects", parent, "items"), resource, "application/json");

        // The new object's id is taken from the "location" response header
        return getIdFromPath(getHeader("location"));
    }

    /**
     * Calls REST service to update existing schedule trigger parameters
     * @param id        schedule id
     * @param name      schedule name
     * @param scheduleInfo      schedule info consists of information of how to arrange schedule trigger scheme
     * @param parameters    parameter list needed by this schedule
     * @param options   options that the schedule handles 
     * @throws IOException  if CM system connection failed
     * @throws ScheduleException    if system level error occurred
     */
    public void update(String id, String name, ScheduleInfo scheduleInfo, Parameter[] parameters, Options options) throws IOException, ScheduleException {
        // Same precondition as create: nothing is sent without schedule info.
        if (scheduleInfo == null) {
            throw new ScheduleException(SchedulingMessageKeys.schedule_undefined);
        }

        JsonObject resource = null;
        resource = createScheduleResource(name, scheduleInfo, parameters, options);
        // The whole resource, including a freshly fetched credential, is sent to the object path,
        // not only the changed fields.
        updateResource(BIService.getPath("objects", id), resource, "application/json");
    }
    
    /**
     * Get parameter list needed by this schedule.
     * @return Parameter[] return parameter list needed by this schedule
     * @throws ScheduleException if failed to retrieve parameters
     */
    public Parameter[] getParameters() throws ScheduleException {
        // A missing key and an explicit null both give null.
        if (json.containsKey("parameters")) {
            JsonArray arr = json.getArray("parameters");
            if(arr != null){
                return ModelFactory.createModelArray(json.getArray("parameters"), Parameter.class);
            }
            else return null;
        }
        return null;
    }
    
    /**
     * Get options.
     * 
     * @return Options the options the schedule wants to handle
     * @throws ScheduleException if schedule cannot understand and correctly init options
     */
    public Options getOptions() throws ScheduleException {
        if (json.containsKey("options")) {
            // Options are read in the context of the parent's type, so "ancestors" must be loaded
            // and non-empty.
            return new Options(json.getArray("options"), getParent().getType());
        }
        return null;
    }

    /**
     * Creates the basic schedule object using the supplied ScheduleInfo.
     * All schedule types will need this basic object.
     * @param name schedule name
     * @param scheduleInfo schedule info
     * @param parameters schedule parameters
     * @param options schedule options
     * @return JsonObject create base resource
     * @throws ScheduleException if required schedule properties are missing or credentials cannot be retrieved
     */
    protected JsonObject createBaseScheduleObject(String name, ScheduleInfo scheduleInfo, Parameter[] parameters, Options options) throws ScheduleException {
        // Replaces the fetched state. After this, getParents and getOptions see only the new
        // resource, which has no "ancestors".
        json = new JsonObject();
        json.put("type", "schedule");
        json.put("scheduleType", getScheduleType());
        json.put("active", scheduleInfo.getActive());
        json.put("timeZoneID", scheduleInfo.getTimezone());
        json.put("defaultName", name);
        json.put("startDate", scheduleInfo.getStartDate());
        json.put("endDate",scheduleInfo.getEndDate()); 
        json.put("endType", scheduleInfo.getEndType());
        json.put("everyNPeriods", scheduleInfo.getEveryNPeriods());
        // A credential failure aborts with ScheduleException before any request is sent.
        json.put("credential", createCredentialProperty(getClient()));
        json.put("options", createOptionsProperty(options));
        // Only intraday subclass types write these fields, and for them the recurrence info is
        // mandatory.
        if(isIntradayRecurrence()){
            // Get the different intraday recurrence info fields
            IntradayRecurrence intradayRecurrence = scheduleInfo.getIntradayRecurrence();
            if (intradayRecurrence == null) {
                throw new ScheduleException(SchedulingMessageKeys.intraday_recurrence_properties_undefined);
            }
            json.put("intradayRecurrenceInterval", intradayRecurrence.getIntradayRecurrenceInterval());
            json.put("intradayRecurrenceStart", intradayRecurrence.getIntradayRecurrenceStart());
            json.put("intradayRecurrenceEnd", intradayRecurrence.getIntradayRecurrenceEnd());
        }
        // Null parameters leave the key out entirely; an empty array writes an empty "parameters"
        // list.
        if(parameters != null){
            JsonArray arrParameters = new JsonArray();
            for(Parameter parameter : parameters){
                arrParameters.add(parameter.toJSON());
            }
            json.put("parameters", arrParameters);
        }
        // Remove unneeded properties
        json.remove("ownerName");
        json.remove("modificationTime");
        
        return json;
    }
        
    /**
     * getCredential must return at least two entries: store ID first, then search path. Any
     * exception while fetching them becomes user_credential_retrieve_failed.
     */
    protected JsonArray createCredentialProperty(RESTClient client) throws ScheduleException {
        // Get the user's credentials
        String[] credentials;
        try {
            UserCredential userCredentials = createUserCredential(client);
            credentials = userCredentials.getCredential();
        } catch (Exception e) {
            throw new ScheduleException(SchedulingMessageKeys.user_credential_retrieve_failed, e);
        }
  
        JsonArray credentialArray = new JsonArray();
        JsonObject credential = new JsonObject();
        credential.put("type", "credential");
        credential.put("storeID", credentials[0]);
        credential.put("searchPath", credentials[1]);
        credentialArray.add(credential);
        return credentialArray;
    }
    

    /**
     * Kept separate so a subclass can supply a different UserCredential source.
     */
    protected UserCredential createUserCredential(RESTClient client) {
        return new UserCredential(client);
    }
  
    /**
     * Creates a JsonArray representing the options.
     * @param options the schedule options
     * @return JsonArray the options array, empty if there are no options
     * @throws ScheduleException if the options cannot be converted
     */
    protected JsonArray createOptionsProperty(Options options) throws ScheduleException {
        // Never returns null. Null options or an empty options list both give an empty array.
        JsonArray optionsArray = new JsonArray();
        if (options != null) {
            JsonArray arr = options.toJSONArray();
            if (arr != null && arr.size() > 0) {
                optionsArray.addAll(arr);
            }
        }
        return optionsArray;
    }
   
}
