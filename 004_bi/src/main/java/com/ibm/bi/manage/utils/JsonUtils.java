package com.ibm.bi.manage.utils;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each getter checks in the same order: missing key, then null or empty string, then type, then
 * emptiness. With required false, each failure yields an empty default instead of an exception.
 */
public class JsonUtils {
	private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);
	
	/**
	 * Gets and returns a validated version of the JsonArray at key. 
	 * Throws an exception if required is true and json does not contain key as its member. 
	 * Returns an empty JsonArray if required is false and the value does not exist, or is not an array.
	 * Throws an exception if required is true and the value for key does not exist, is empty, or is not an array.
	 * 
	 * @param json                        Original JsonObject to parse
	 * @param key                         Key of target JsonArray
	 * @param required                    Whether or not the target member must have a non-empty value
	 * @return JsonArray                  Validated JsonArray at json where json[key] = JsonArray
	 * @throws AdminException
	 */
	public static JsonArray getValidJsonArray(JsonObject json, String key, boolean required) 
			throws AdminException {
		
		// With required false, a missing key is not returned here. It falls through to the value
		// check below, which returns the empty default.
		if (!json.containsKey(key)) {
			if (required) {
				throw new AdminException(new Message(MessageKeys.MISSING_FIELD, key).getMessage());
			}
		}
		
		Object o = json.get(key);
		// An empty string counts as an absent value, so it gives MISSING_VALUE rather than
		// INVALID_FIELD_VALUE.
		if (o == null || o.equals("")) {
			if (required) { 
				throw new AdminException(new Message(MessageKeys.MISSING_VALUE, key).getMessage());
			}
			
			return new JsonArray();
		}
		
		try {
			JsonArray validated = json.getArray(key);
			if (validated.isEmpty() && required) {
				throw new AdminException(new Message(MessageKeys.MISSING_VALUE, key).getMessage());
			}
			
			return validated;
		}
		catch (ClassCastException cce) {
			// The offending value is appended to the message so the caller can see what was sent
			// instead.
			if (required) { 
				throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, key).getMessage() 
							+ " (" + o.toString() + ")");
			}
			
			return new JsonArray();
		}
	}
	
	/**
	 * Gets and returns a validated version of the JsonArray at index. 
	 * Rethrows the IndexOutOfBoundsException if index is outside json. 
	 * Returns an empty JsonArray if required is false and the value does not exist, or is not an array.
	 * Throws an exception if required is true and the value at index does not exist, is empty, or is not an array.
	 * 
	 * @param json                        Original JsonArray to parse
	 * @param index                       Zero-based index of target JsonArray in json
	 * @param required                    Whether or not the target member must have a non-empty value
	 * @return JsonArray                  Validated JsonArray at json[index]
	 * @throws AdminException
	 */
	public static JsonArray getValidJsonArray(JsonArray json, int index, boolean required) 
			throws AdminException {
		
		// An index outside the array is rethrown even when required is false. Unlike
		// getJsonObjectAtIndex, no empty default is returned in that case.
		try {
			Object o = json.get(index);
			if (o == null || o.equals("")) {
				if (required) { 
					throw new AdminException(new Message(MessageKeys.MISSING_VALUE, "index=[" + index + "]").getMessage());
				}
				
				return new JsonArray();
			}
			
			try {
				JsonArray validated = json.getArray(index);
				if (required && validated.isEmpty()) {
					throw new AdminException(new Message(MessageKeys.MISSING_VALUE, "index=[" + index + "]").getMessage());
				}
				
				return validated;
			}
			catch (ClassCastException cce) {
				if (required) { 
					throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, "index=[" + index + "]").getMessage() 
								+ " (" + o.toString() + ")");
				}
				
				return new JsonArray();
			}
		}
		catch (IndexOutOfBoundsException obe) {
			throw obe;
		}
	}
	
	/**
	 * Gets and returns a validated version of the JsonObject at key. 
	 * Throws an exception if required is true and json does not contain key as its member. 
	 * Returns an empty JsonObject if required is false and the value does not exist, or is not an object.
	 * Throws an exception if required is true and the value for key does not exist, is empty, or is not an object.
	 * 
	 * @param json                        Original JsonObject to parse
	 * @param key                         Key of target JsonObject
	 * @param required                    Whether or not the target member must have a non-empty value
	 * @return JsonObject                 Validated JsonObject at json[key]
	 * @throws AdminException
	 */
	public static JsonObject getValidJsonObject(JsonObject json, String key, boolean required)
			throws AdminException {
		
		if (!json.containsKey(key)) {
			if (required) {
				throw new AdminException(new Message(MessageKeys.MISSING_FIELD, key).getMessage());
			}
		}
		
		Object o = json.get(key);
		if (o == null || o.equals("")) {
			if (required) { 
				throw new AdminException(new Message(MessageKeys.MISSING_VALUE, key).getMessage());
			}
			
			return new JsonObject();
		}
		
		try {
			JsonObject validated = json.getObject(key);
			if (validated.isEmpty() && required) {
				throw new AdminException(new Message(MessageKeys.MISSING_VALUE, key).getMessage());
			}
			
			return validated;
		}
		catch (ClassCastException cce) {
			if (required) { 
				throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, key).getMessage() 
							+ " (" + o.toString() + ")");
			}
			
			return new JsonObject();
		}
	}
	
	/**
	 * Gets and returns a validated version of the JsonObject at index in json. 
	 * Rethrows the IndexOutOfBoundsException if required is true and index is outside json. 
	 * Returns an empty JsonObject if required is false and the value does not exist, or is not an object.
	 * Throws an exception if required is true and the value at index does not exist, is empty, or is not an object.
	 * 
	 * @param json                        Original JsonArray to parse
	 * @param index                       Zero-based index of target JsonObject
	 * @param required                    Whether or not the target member must have a non-empty value
	 * @throws AdminException
	 */
	public static JsonObject getJsonObjectAtIndex(JsonArray json, int index, boolean required)
			throws AdminException {
		
		// Built once because every failure message names the element by its index.
		String badField = String.format("index=[%d]", index);
		
		try {
			Object o = json.get(index);
			if (o == null || o.equals("")) {
				if (required) { 
					throw new AdminException(new Message(MessageKeys.MISSING_VALUE, badField).getMessage());
				}
				
				return new JsonObject();
			}
			
			try {
				JsonObject validated = json.getObject(index);
				if (required && validated.isEmpty()) {
					throw new AdminException(new Message(MessageKeys.MISSING_VALUE, badField).getMessage());
				}
				
				return validated;
			}
			catch (ClassCastException cce) {
				if (required) { 
					throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, badField).getMessage() 
								+ " (" + o.toString() + ")");
				}
				
				return new JsonObject();
			}
		}
		catch (IndexOutOfBoundsException obe) {
			// An index outside the array propagates only when required is true. Otherwise it is
			// treated like an absent value.
			if (required) {
				throw obe;
			}
			
			return new JsonObject();
		}
	}
	
	/**
	 * Gets and returns a validated, trimmed version of the String at key.
	 * Throws an exception if required is true and json does not contain key as its member. 
	 * Returns an empty string if required is false and the value does not exist, or is not a string.
	 * Throws an exception if required is true and the value for key does not exist, is empty, or is not a string.
	 * 
	 * @param json                        Original JsonObject to parse
	 * @param key                         Key of target String value
	 * @param required                    Whether or not the target member must have a non-empty value
	 * @return String                     Validated String targeted by json and key
	 * @throws AdminException
	 */
	public static String getValidString(JsonObject json, String key, boolean required)
			throws AdminException {
		
		if (!json.containsKey(key)) {
			if (required) {
				throw new AdminException(new Message(MessageKeys.MISSING_FIELD, key).getMessage());
			}
		}
		
		Object o = json.get(key);
		if (o == null || o.equals("")) {
			if (required) { 
				throw new AdminException(new Message(MessageKeys.MISSING_VALUE, key).getMessage());
			}
			
			return "";
		}
		
		try {
			// Trimming happens after the empty check, so a whitespace-only value passes as
			// required and comes back as an empty string.
			return json.getString(key).trim();
		}
		catch (ClassCastException cce) {
			if (required) { 
				throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, key).getMessage() 
							+ " (" + o.toString() + ")");
			}
			
			return "";
		}
	}

	/**
	 * Gets and returns the object at key, converted to a string.
	 * Returns an empty string if required is false and the value does not exist.
	 * Throws an exception if required is true and the value for key does not exist or is empty.
	 * 
	 * @param json                        Original JsonObject to parse
	 * @param key                         Key of target object
	 * @param required                    Whether or not the target member must have a non-empty value
	 * @return String                     String representation of the object at key
	 * @throws AdminException
	 */
	public static String getObjectAsString(JsonObject json, String key, boolean required)
			throws AdminException {
		
		// Unlike the other getters, a missing key returns here directly, and an empty string is
		// only caught after toString.
		if (!json.containsKey(key)) {
			if (required) {
				throw new AdminException(new Message(MessageKeys.MISSING_FIELD, key).getMessage());
			}
			
			return "";
		}
		
		Object o = json.get(key);
		if (o == null) {
			if (required) {
				throw new AdminException(new Message(MessageKeys.MISSING_VALUE, key).getMessage());
			}
			
			return "";
		}
		
		String asString = o.toString();
		// Any non-null value is accepted regardless of type. Only an empty string form is refused,
		// and only when required; otherwise it is returned as it is.
		if (asString.isEmpty()) {
			if (required) {
				throw new AdminException(new Message(MessageKeys.MISSING_VALUE, key).getMessage());
			}
		}
		
		return asString;
	}
	
	/**
	 * Gets and returns a validated version of the Number at key. 
	 * Throws an exception if required is true and json does not contain key as its member. 
	 * Returns null if required is false and the value does not exist, or is not a number.
	 * Throws an exception if required is true and the value for key does not exist, is empty, or is not a number.
	 * 
	 * @param json                        Original JsonObject containing key
	 * @param key                         Key of target number
	 * @param required                    Whether or not the target member must have a non-empty value
	 * @return Number                     Validated Number targeted by key
	 * @throws AdminException
	 */
	public static Number getValidNumber(JsonObject json, String key, boolean required) 
			throws AdminException {

		if (!json.containsKey(key)) {
			if (required) {
				throw new AdminException(new Message(MessageKeys.MISSING_FIELD, key).getMessage());
			}
		}
		
		Object o = json.get(key);
		// Absent numbers come back as null, not zero, so callers must check before unboxing.
		if (o == null || o.equals("")) {
			if (required) { 
				throw new AdminException(new Message(MessageKeys.MISSING_VALUE, key).getMessage());
			}
			
			return null;
		}
		
		try {
			return json.getNumber(key);
		}
		catch (ClassCastException cce) {
			if (required) { 
				throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, key).getMessage() 
							+ " (" + o.toString() + ")");
			}
			
			return null;
		}
	}
	
	/**
	 * Gets and returns a validated version of the Number at index. 
	 * Returns null if required is false and json is empty, or the value does not exist, or is not a number.
	 * Throws an exception if required is true and json is empty, or the value at index does not exist, is empty,
	 * or is not a number.
	 * 
	 * @param json                        Original JsonArray containing the number
	 * @param index                       Zero-based index of target number
	 * @param required                    Whether or not the target member must have a non-empty value
	 * @return Number                     Validated Number at json[index]
	 * @throws AdminException
	 * @throws IndexOutOfBoundsException
	 */
	public static Number getNumberAtIndex(JsonArray json, int index, boolean required) 
			throws AdminException {

		try {
			// An empty array is reported as a missing value rather than an index error. A
			// non-empty array with an out-of-range index still throws IndexOutOfBoundsException.
			if (json.isEmpty()) {
				if (required) {
					throw new AdminException(new Message(MessageKeys.MISSING_VALUE, "index=[" + index + "]").getMessage());
				}
				
				return null;
			}
			
			Object o = json.get(index);
			if (o == null || o.equals("")) {
				if (required) { 
					throw new AdminException(new Message(MessageKeys.MISSING_VALUE, "index=[" + index + "]").getMessage());
				}
				
				return null;
			}
			
			try {
				return json.getNumber(index);
			}
			catch (ClassCastException cce) {
				if (required) { 
					throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, "index=[" + index + "]").getMessage() 
								+ " (" + o.toString() + ")");
				}
				
				return null;
			}
		}
		catch(IndexOutOfBoundsException obe) {
			throw obe;
		}
	}
	
	
	/**
	 * Converts a comma-separated parameterValues String into a properly-typed JsonArray
	 * @param parameterValueString           The parameterValues String
	 * @return JsonArray                     JsonArray with elements converted to their proper types (String, JsonObject, JsonArray, Double)
	 */
	public static JsonArray parseParameterValues(String parameterValueString) {
		JsonArray parameterValues = new JsonArray();
		if (parameterValueString == null || parameterValueString.isEmpty()) {
			return parameterValues;
		}
		
		int startIndex = 0;
        String nextParameterValue;
        
        // Each pass consumes one value plus its comma, so startIndex always grows and the loop
        // ends. Example: "1,{a:2}" (length 7) yields "1" and moves to 2, then yields "{a:2}" and
        // moves to 8, past the end. Because the test is <=, a trailing comma, as in "1,", adds one
        // more element parsed from an empty string.
        while (startIndex <= parameterValueString.length()) {
            nextParameterValue = getNextParameterValue(parameterValueString.substring(startIndex, parameterValueString.length()));
            
            parameterValues.add(formatValueType(nextParameterValue));
            
            // skip past the value and its trailing comma
            startIndex += nextParameterValue.length() + 1;
        }
		
		return parameterValues;
	}
	
	/**
	 * Gets the String to the next "," that is not contained with {} or [] - this String describes 1 parameterValue
	 * @param unprocessedString              The String being processed
	 * @return String    				     The current parameterValue String
	 */
	private static String getNextParameterValue(String unprocessedString) {
		String nextParameterValue = "";
		
		// A comma splits only when both depths are zero, so commas inside braces or brackets stay
		// in the value. Quotes are not tracked, so a comma inside a quoted string that is outside
		// any bracket still splits. An unclosed brace or bracket takes the rest of the input.
		int objectDepth = 0;
		int arrayDepth = 0;
		
		for (int i = 0; i < unprocessedString.length(); i++) {
			char c = unprocessedString.charAt(i);
			
			if (c == ',') {
			   if (objectDepth + arrayDepth == 0) {
				   break;
			   }
			} else if (c == '{') {
				objectDepth += 1;
			} else if (c == '[') {
				arrayDepth += 1;
			} else if (c == '}') {
				// Depth is clamped at zero so a stray closing bracket cannot cancel a later
				// opening one. Example: without the clamp, "]{a,b}" would reach depths -1 and 1,
				// and the value would be split at the comma inside the braces.
				objectDepth = Math.max(0, objectDepth - 1);
			} else if (c == ']') {
				arrayDepth = Math.max(0, arrayDepth - 1);
			}
			
			nextParameterValue += c;
		}
		
		return nextParameterValue;
	}
	
	/**
	 * Formats the value of a parameterValue (ex: turning a String '{parameterValue0: 1}' into a JsonObject with the key 'parameterValue0' and value '1')
	 * @param currentParameterValue              The String value of the parameterValue
	 * @return Object                            Different objects depending on the format of the parameterValue: JsonObject, JsonArray, Double, or the String itself
	 */
	private static Object formatValueType(String currentParameterValue) {
		if (currentParameterValue == null) {
             return null;
        }
        
		// The order of attempts decides the type: a value that parses as an object is never tried
		// as an array or number. The raw string is the fallback.
		try {
			JsonObject objectValue = JsonObject.parseString(currentParameterValue, false);
			return objectValue;
        } catch (Exception e) {
            // A failed parse is expected here and is only logged at debug.
            logger.debug("#formatValueType: Cannot parse {} as JsonObject", currentParameterValue);
        }
        
        try {
            JsonArray arrayValue = JsonArray.parseString(currentParameterValue, false);
            return arrayValue;
         } catch (Exception e) {
             logger.debug("#formatValueType: Cannot parse {} as JsonArray", currentParameterValue);
         }
        
        try {
            Double doubleValue = Double.parseDouble(currentParameterValue);
            return doubleValue;
         } catch (NumberFormatException nfe) {
             logger.debug("#formatValueType: Cannot parse {} as Double", currentParameterValue);
         }
        
		return currentParameterValue;
     }
}
