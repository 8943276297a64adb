/*
 * Converts preferences between the UI's flat JSON, keyed by short names, and the CM form, where
 * plain preferences are top-level properties and option-based ones are name/type/value entries in
 * an "options" array. Both directions are driven by the UserPreference registry, so keys not
 * registered there are ignored.
 */
package com.ibm.bi.admin.resources.shared.utils;

import com.ibm.bi.admin.resources.shared.model.UserPreference;
import com.ibm.bi.admin.resources.shared.model.UserPreference.OptionBasedUserPreference;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Converter to convert from CM property model to JSON and vice-versa
 *
 */
public class UserPreferences extends JsonObject {
	
	private static final long serialVersionUID = -6933379781976426986L;
	
	public static final String OPTIONS = "options";
	
	public static String getOptions() {
		return OPTIONS;
	}
	
	/**
	 * Lists the CM property names to request: each plain preference's name plus "options" once if
	 * any option-based preference exists; the HashSet leaves the array order unspecified.
	 */
	public static JsonArray getUserPreferences() {
		JsonArray strPropsForUP = new JsonArray();
		Set<String> names = new HashSet<String>();
		boolean needsOptions = false;
		
		for ( UserPreference up : UserPreference.allPreferences.values() ) {
			String propName = null;
			if ( up.isOptionsProperty() ) {
				needsOptions = true;
			}
			else {
				propName = up.getName();
			}
			
			if (propName!=null) {
				names.add(propName);
			}
		}
		if (needsOptions) {
			names.add(OPTIONS);
		}
		
		strPropsForUP.addAll(names);

		return strPropsForUP;
	}
	
	/**
	 * Flattens the options array into a name-to-string map, then looks up each option preference
	 * by fullName there and each plain one by short name in fmResult, storing mapToUIValue of any
	 * match under the short name. Plain values must be Strings or the cast fails.
	 */
	public static JsonObject toJSONForUI(JsonObject fmResult) {
		JsonObject userPreferences = new JsonObject();
		
		JsonArray accountOptions = fmResult.getArray(OPTIONS);
		JsonObject accountOptionsObject = new JsonObject();
		if( accountOptions != null ) {
			for( JsonObject option : accountOptions.items(JsonObject.class) ) {
				accountOptionsObject.put(option.getString("name"), option.get("value").toString());
			}
		}
		
		for (UserPreference up : UserPreference.allPreferences.values()) {
			if (up.isOptionsProperty()) {
				String result = (String) accountOptionsObject.get(up.fullName);
				if (result != null) {
					userPreferences.put(up.name, up.mapToUIValue(result));
				}
			}
			else {
				String result = (String) fmResult.get(up.name);
				if(result != null) {
					userPreferences.put(up.name, up.mapToUIValue(result));
				}
			}
		}// end of for loop
		return userPreferences;
	}
	
	/**
	 * Only short names are looked up, so a key given as a full name is dropped. Option preferences
	 * become entries holding fullName, type and the mapToCMValue result; plain ones are copied
	 * unchanged, and "options" is set only when at least one entry was built.
	 */
	public static JsonObject toJsonforCM(JsonObject JSONValue) {
		JsonObject userPreferences = new JsonObject();
		JsonArray options = new JsonArray();
		
		for ( Object key : JSONValue.keySet() ) {
			String keyName = (String) key;
			Object propVal = JSONValue.get(key);
			UserPreference item = UserPreference.allPreferences.get(keyName);
			if ( item == null )
				continue;
			
			if (item instanceof OptionBasedUserPreference) {
				OptionBasedUserPreference oup = (OptionBasedUserPreference) item;
				Object cmValue = oup.mapToCMValue(propVal);
				String name = oup.fullName;
				String type = oup.type;
				JsonObject option = new JsonObject();
				option.put("name", name);
				option.put("type", type);
				option.put("value", cmValue);
				options.add(option);
			}
			else {
				userPreferences.put(keyName, propVal);
			}
		}
		
		if (!options.isEmpty()) {
			userPreferences.put(OPTIONS, options);
		}
		
		return userPreferences;
	}
	
}
