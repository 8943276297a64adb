/*
 * Holds the filter criteria of an activities query, parsed from a request's filters JSON. The
 * constructor keeps only keys that are present and non-empty, leaving the rest null, and toJson
 * writes back only the non-null fields, renaming input "type" to objectClass. toJson never writes
 * the dispatcher id or name; EmfSpecification reads getDispatcherId and adds it on its own.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.apimodel.Account;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.manage.utils.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Filters {
	private static final Logger logger = LoggerFactory.getLogger(Filters.class);
	
	private Account user;
	private Account owner;
	private String objectClass;
	private Number priority;
	private String statusString;
	private String tenant;
	private String dispatcherId;
	private String dispatcherName;
	private String scheduleType;
	private String trigger;
		
	/**
	 * Lookups pass false as their last argument, and an empty result is treated as absent, so each
	 * missing key leaves its field null instead of failing.
	 */
	public Filters(JsonObject filtersObject) {		
		JsonObject userJson = JsonUtils.getValidJsonObject(filtersObject, "user", false);
		if(!userJson.isEmpty()) {
			this.setUser(getAccountFromJson(userJson));
		}
		JsonObject ownerJson = JsonUtils.getValidJsonObject(filtersObject, "owner", false);
		if(!ownerJson.isEmpty()) {
			this.setOwner(getAccountFromJson(ownerJson));
		}
		// The input key "type" becomes objectClass; e.g. {"type":"report"} later serializes as
		// "objectClass":"report".
		String type = JsonUtils.getValidString(filtersObject, "type", false);
		if(!type.isEmpty()) {
			this.setObjectClass(type);
		}
		// Unlike the string fields, priority is set without an emptiness check; a null value is
		// skipped by toJson.
		this.setPriority(JsonUtils.getValidNumber(filtersObject, "priority", false));
		String status = JsonUtils.getValidString(filtersObject, "status", false);
		if(!status.isEmpty()) {
			this.setStatusString(status);
		}
		// The id and name are read from a nested "dispatcher" object under the keys dispatcherID
		// and defaultName; input key "tenantID" maps to the tenant field.
		JsonObject dispatcherFromJson = JsonUtils.getValidJsonObject(filtersObject, "dispatcher", false);
		 String dispatcherIdFromJson = JsonUtils.getValidString(dispatcherFromJson, "dispatcherID", false);
		 String dispatcherNameFromJson =  JsonUtils.getValidString(dispatcherFromJson, "defaultName", false);
		 if(!dispatcherIdFromJson.isEmpty()) {
			 this.setDispatcherId(dispatcherIdFromJson);
		 }
		 if(!dispatcherNameFromJson.isEmpty()) {
			 this.setDispatcherName(dispatcherNameFromJson);
		 }

		String tenantId = JsonUtils.getValidString(filtersObject, "tenantID", false);
		if(!tenantId.isEmpty()) {
			this.setTenant(tenantId);
		}
		String schedule = JsonUtils.getValidString(filtersObject, "scheduleType", false);
		if(!schedule.isEmpty()) {
			this.setScheduleType(schedule);
		}				
		String scheduleTrigger = JsonUtils.getValidString(filtersObject, "trigger", false);
		if(!scheduleTrigger.isEmpty()) {
			this.setTrigger(scheduleTrigger);
		}
	}
	
	/**
	 * Field order in the output follows these checks; the dispatcher fields are not included.
	 */
	public JsonObject toJson() {
		JsonObject toJson = new JsonObject();		
		if(this.getUser() != null)
			toJson.put("user", this.getUser().toJson());	
		if(this.getOwner() != null)
			toJson.put("owner", this.getOwner().toJson());
		if(this.getObjectClass() != null)
			toJson.put(EmfSpecification.OBJECT_CLASS, this.getObjectClass());		
		if(this.getPriority() != null)
			toJson.put("priority", this.getPriority());
		if(this.getStatusString() != null)
			toJson.put("status", this.getStatusString());
		if(this.getTenant() != null)
			toJson.put("tenantID", this.getTenant());
		if(this.getScheduleType() != null)
			toJson.put("scheduleType", this.getScheduleType());												
		if(this.getTrigger() != null)
			toJson.put("trigger", this.getTrigger());
		return toJson;
	}
	
	/**
	 * Missing id or searchPath come back as empty strings and are stored as such on the new
	 * Account.
	 */
	private Account getAccountFromJson(JsonObject accountJson) {
		String id = JsonUtils.getValidString(accountJson, "id", false);
		String searchPath = JsonUtils.getValidString(accountJson, "searchPath", false); 
		// Having neither value only logs an error, with the JSON sanitized first; an Account is
		// still returned.
		if(id.isEmpty() && searchPath.isEmpty() && logger.isErrorEnabled()) {
			logger.error("\n#getAccountFromJson: neither {} nor {} were specified\n"
					+ "accountJson={}", new Object[]{"id", "searchPath", BiServiceUtils.sanitize(accountJson.toString())});
		}
		Account account = new Account();
		account.setId(id);
		account.setSearchPath(searchPath);
		return account;
	}

	
	public Account getUser() {
		return user;
	}

	public void setUser(Account user) {
		this.user = user;
	}

	public Account getOwner() {
		return owner;
	}

	public void setOwner(Account owner) {
		this.owner = owner;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}

	public Number getPriority() {
		return priority;
	}

	public void setPriority(Number priority) {
		this.priority = priority;
	}

	public String getStatusString() {
		return statusString;
	}

	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public String getDispatcherId() {
		return dispatcherId;
	}

	public void setDispatcherId(String dispatcherId) {
		this.dispatcherId = dispatcherId;
	}

	public String getDispatcherName() {
		return dispatcherName;
	}

	public void setDispatcherName(String dispatcherName) {
		this.dispatcherName = dispatcherName;
	}

	public String getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}

	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	
}
