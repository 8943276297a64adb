/*
 * Represents a recipient by address, with an optional default name. A user counts as internal when
 * the address begins with a CAMID search path prefix. Static helpers build User arrays from
 * addresses or JSON, turn them back into JSON, and pick out the addresses of internal or external
 * users. resolveUserName fills in display names: internal users get names from the content
 * manager, and external users get their own address.
 */
package com.ibm.bi.platform.scheduling.models.options;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.ibm.bi.platform.scheduling.utils.ContentManagerService;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class User implements BaseModel {
	
	protected boolean internalUser;
	protected String address;
	protected String defaultName;

	/**
	 * The address key is required; fromJSON passes it to setAddress, which throws
	 * NullPointerException on null.
	 */
	public User(JsonObject json) throws ScheduleException { fromJSON(json); }
	public User(String address) { setAddress(address); }

	@Override
	public void fromJSON(JsonObject json) throws ScheduleException {
		setAddress(json.getString("address"));
		// Without the key, defaultName keeps its current value (null for a new object).
		if (json.containsKey("defaultName"))
			this.defaultName = json.getString("defaultName");
	}
	
	@Override
	public JsonObject toJSON() throws ScheduleException {
		JsonObject json = new JsonObject();
		json.put("address", getAddress());
		// defaultName is written even when null.
		json.put("defaultName", getDefaultName());
		return json;
	}
	
	@ApiModelProperty(required = false, value = "Address of the user") 							
	public String getAddress() { return address; }
	
	@ApiModelProperty(required = false, value = "Default name of the user") 							
	public String getDefaultName() { return this.defaultName; }
	
	/**
	 * Recomputes internalUser on every call, so the flag always follows the current address.
	 */
	protected void setAddress(String address) {
		this.address = address;
		// internal users are addressed by a CAMID search path
		this.internalUser = this.address.startsWith("CAMID(\"");
	}
	
	public void setDefaultName(String defaultName) { 
		this.defaultName = defaultName; 
	}
	
	protected boolean getInternalUser() {
		return this.internalUser;
	}

	static User[] getUsers(String[] searchPaths) {
		return getUsers(null, searchPaths);
	}
	
	static User[] getUsers(User[] current, String[] addresses) {
		// With null or no addresses the result is null whatever current holds.
		if (addresses != null && addresses.length > 0) {
			// Copies current into a new list, so the passed array is left untouched. Two current
			// users and three addresses give five, with the new ones last.
			List<User> users = (current == null) ? new ArrayList<User>() : new ArrayList<>(Arrays.asList(current));
			for (String address : addresses) {
				users.add(new User(address));
			}
			return users.toArray(new User[users.size()]);
		}
		return null;
	}
	
	static User[] getUsers(JsonArray array) throws ScheduleException {
		// Each element must be a JsonObject with an address. A null or empty array gives null.
		if (array != null && array.size() > 0) {
			List<User> users = new ArrayList<>();
			for (Object obj : array) {
				users.add(new User((JsonObject) obj));
			}
			return users.toArray(new User[users.size()]);
		}
		return null;
	}

	static JsonArray getUsers(User[] users) throws ScheduleException {
		// Yields null rather than an empty array when there are no users.
		if (users != null && users.length > 0) {
			JsonArray arr = new JsonArray();
			for (User user : users) {
				arr.add(user.toJSON());
			}
			return arr;
		}
		return null;
	}

	/**
	 * Keeps array order. Returns an empty array when no user matches, and null only for a null or
	 * empty input.
	 */
	static String[] getSearchPaths(User[] users, boolean internal) {
		if (users != null && users.length > 0) {
			List<String> searchPaths = new ArrayList<>();
			for (User user : users) {
				if (user.getInternalUser() == internal) 
					searchPaths.add(user.getAddress());
			}
			return searchPaths.toArray(new String[searchPaths.size()]);
		}
		return null;
	}

	static void resolveUserName(ContentManagerService cm, User[] users) throws ScheduleException {
		if (users != null && users.length > 0) {
			// The content manager must return one name per internal path, in the same order,
			// because j walks the names in step with the internal users. For users [CAMID a, x,
			// CAMID b], paths are [a, b]. Users 0 and 2 take names 0 and 1, and user 1 takes "x".
			// A shorter result throws ArrayIndexOutOfBoundsException.
			String[] defaultNames = cm.resolveDefaultNames(getSearchPaths(users, true));
			int j = 0;
			for (int i = 0; i < users.length; i++) {
				if (users[i].getInternalUser())
					users[i].setDefaultName(defaultNames[j++]);
				else 
					users[i].setDefaultName(users[i].getAddress());
			}
		}
	}

}
