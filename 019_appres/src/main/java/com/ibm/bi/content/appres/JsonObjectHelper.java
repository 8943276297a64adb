/*
 * Wraps a JsonObject and edits it in place: renaming keys, turning a nested object into its string
 * form and back, stripping values from an array, and deleting keys that were not registered. Names
 * are registered through addRecognizedPropertyNames. If none were added,
 * removeUnrecognizedProperties deletes every key. copyFrom builds a new object by serializing the
 * source and parsing it again.
 */
package com.ibm.bi.content.appres;

import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class JsonObjectHelper {

	@ApiModelProperty(hidden = true)
	private final JsonObject json;
	private Set<String> allowedPropertyNames = new HashSet<>();

	public JsonObjectHelper(JsonObject json) {
		this.json = json;
	}

	public JsonObject getJson() {
		return json;
	}

	public static JsonObjectHelper copyFrom(JsonObject json)
	{
		try {
			return new JsonObjectHelper(JsonObject.parseString(json.toString(), true));
		}
		catch (IOException e) {
			// should never happen
			throw new ContentException("unexpected problem duplicating Json object", e);
		}
	}

	public void renameProperty(String fromName, String toName)
	{
		// Does nothing when fromName is absent, and put replaces any value already under toName.
		if (json.containsKey(fromName)) {
			json.put(
					toName,
					json.remove(fromName));
		}
	}

	public void stringizeProperty(String propName) {
		Object o = json.get(propName);
		if (o == null)
			return;
		// Only nested objects may be stringized. Arrays, strings or numbers give a 400 BAD_REQUEST
		// error, while a missing value is left alone.
		if (! (o instanceof JsonObject))
			throw new ContentException(Response.Status.BAD_REQUEST, "value of " + propName + " must be a JsonObject");
		json.put(propName, o.toString());
	}

	public void jsonizeProperty(String propName) {
		String j = json.getString(propName);
		// A null or empty string is skipped, so the property keeps its current value.
		if (StringUtils.isEmpty(j))
			return;
		try {
			Object o = JsonObject.parseString(j, true);
			if (! (o instanceof JsonObject))
				throw new ContentException("generic doc content is not valid Json: " + o.getClass().getSimpleName());
			json.put(propName, o);
		}
		catch (IOException x) {
			throw new ContentException("generic doc content is not valid Json", x);
		}
	}

	public boolean removeFromArray(String arrayPropertyName, String value) {
		JsonArray array = json.getArray(arrayPropertyName);
		if (array == null) {
			// return quietly indicating the array was not present
			return false;
		}

		boolean found = false;
		// Removes every occurrence, not just the first, by searching again after each removal
		// until indexOf returns -1. For example, [a,b,a] with value a becomes [b] and the method
		// returns true.
		for (;;) {
			int idx = array.indexOf(value);
			if (idx == -1) {
				break;
			}

			found = true;
			array.remove(idx);
		}
		return found;
	}

	protected void addRecognizedPropertyNames(String...names)
	{
		for (String name : names) {
			allowedPropertyNames.add(name);
		}
	}

	protected boolean isRecognizedProperty(String propertyName)
	{
		return allowedPropertyNames.contains(propertyName);
	}

	public void removeUnrecognizedProperties()
	{
		Set<String> keys = getJson().keySet();
		Iterator<String> keyIterator = keys.iterator();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			if (!isRecognizedProperty(key)) {
				keyIterator.remove();  // modifies the JsonObject
			}
		}
	}

}
