/*
 * Reads typed values from JSONObject and JSONArray, turning missing or mistyped fields into
 * BadParametersException with a message naming the field. Required getters throw on failure,
 * optional getters return null, an empty list or a caller default, and getValue picks between the
 * two through returnNullOrThrow.
 */
package com.ibm.bi.predict.utils;

import com.ibm.bi.predict.exceptions.BadParametersException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

public class JsonUtils {

	private JsonUtils() {
	}

	/**
	 * A null value and any exception from the lookup or cast both reach returnNullOrThrow, only
	 * the latter with a cause; with a null errorMessage a missing or mistyped key yields null.
	 */
	public static <T> T getValue(Class<T> clazz, JSONObject json, String key, String errorMessage) {
		try {
			final T value = clazz.cast(json.get(key));
			return value != null ? value : returnNullOrThrow(errorMessage, Optional.empty());
		} catch (final Exception e) {
			return returnNullOrThrow(errorMessage, Optional.of(e));
		}
	}

	/**
	 * The generic return type fits any caller's return position; it returns null only when
	 * errorMessage is null and otherwise throws, chaining the exception if present.
	 */
	public static <T> T returnNullOrThrow(String errorMessage, Optional<Exception> e) {

		if (errorMessage != null) {
			if (e.isPresent()) {
				throw new BadParametersException(errorMessage, e.get());
			} else {
				throw new BadParametersException(errorMessage);
			}
		} else {
			return null;
		}
	}

    /**
     * Null fails in asString and a non-string fails the cast, and both are rethrown with the key
     * in the message.
     */
    public static String getRequiredString(JSONObject obj, String key) {
        try {
            return asString(obj.get(key));
        } catch (final Exception e) {
            throw new BadParametersException("Required field '" + key + "' missing or not string", e);
        }
    }

    public static String getOptionalString(JSONObject obj, String key) {
    	return getOptionalString(obj, key, null);
    }

    /**
     * Only a null from opt yields the default; a present value of another type fails the cast and
     * throws instead of falling back.
     */
    public static String getOptionalString(JSONObject obj, String key, String defaultValue) {
        try {
        	final Object o = obj.opt(key);
        	return o == null ? defaultValue : (String) o;
        } catch (final Exception e) {
            throw new BadParametersException("Optional field '" + key + "' not string", e);
        }
     }

    /**
     * Null raises BadParametersException, a non-String raises ClassCastException; callers wrap
     * both with field context.
     */
    static String asString(Object o) {
    	if (o == null) {
    		throw new BadParametersException("object is null");
    	}
        return (String) o;
    }

    public static List<String> getStringArray(JSONObject obj, String key) {
        final JSONArray array;
        try {
            array = obj.getJSONArray(key);
        } catch (final Exception e) {
            throw new BadParametersException("Required field '" + key + "' missing or not array", e);
        }
        final int n = array.length();
        final ArrayList<String> result = new ArrayList<>();
        // Entries are checked one by one so the error names the position: for key k holding ["a",
        // 3], entry 1 fails with Field 'k' entry 1 missing or not string.
        for (int i = 0; i < n; i++) {
            try {
                result.add(asString(array.get(i)));
            } catch (Exception e) {
                throw new BadParametersException(
                        "Field '" + key + "' entry " + i + " missing or not string", e);
            }
        }
        return result;
    }

    public static List<String> getOptionalStringArray(JSONObject obj, String key) {
    	// Absence gives an immutable empty list, but a present value that is not an array of
    	// strings still throws through getStringArray.
    	if (obj.opt(key) == null) {
    		return Collections.emptyList();
    	} else {
    		return getStringArray(obj, key);
    	}
    }

    /**
     * Never throws for bad types: it returns null when the key is absent, the value is not a
     * JSONArray, or any element is not a String, so ["a", 3] gives null, not ["a"].
     */
    public static List<String> getOptionalStringArrayOrNull(JSONObject obj, String key) {
        final Object v = obj.opt(key);
        if (v != null && (v instanceof JSONArray)) {
            final JSONArray array = (JSONArray) v;
            final List<String> result = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                final Object o = array.get(i);
                if (o instanceof String) {
                    result.add((String) o);
                } else {
                    return null;
                }
            }
            return result;
        } else {
            return null;
        }
    }

    public static int getOptionalInt(JSONObject obj, String key, int defaultValue) {
    	return obj.optInt(key, defaultValue);
    }

    public static double getOptionalDouble(JSONObject obj, String key, double defaultValue) {
    	return obj.optDouble(key, defaultValue);
    }

    public static boolean getOptionalBoolean(JSONObject obj, String key, boolean defaultValue) {
    	return obj.optBoolean(key, defaultValue);
    }

    public static JSONObject getRequiredJSONObject(JSONObject object, String key) {
        try {
            return object.getJSONObject(key);
        } catch (Exception e) {
            throw new BadParametersException("Key " + key + "' missing or not JSONObject", e);
        }
    }

    /**
     * Any exception, from a missing key or a wrong type, becomes null here.
     */
    public static JSONObject getOptionalJSONObject(JSONObject object, String key) {
        try {
            return object.getJSONObject(key);
        } catch (Exception e) {
            return null;
        }
    }


    public static JSONArray getRequiredJSONArray(JSONObject obj, String key) {
        try {
            return obj.getJSONArray(key);
        } catch (Exception e) {
            throw new BadParametersException("Required field '" + key + "' missing or not JSONArray", e);
        }
    }

    public static JSONArray getOptionalJSONArray(JSONObject obj, String key) {
        try {
            return obj.optJSONArray(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONArray getOptionalJSONArray(JSONObject obj, String key, JSONArray defaultValue) {
        try {
            return obj.optJSONArray(key, defaultValue);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * The key only labels the error message; the lookup uses position i.
     */
    public static JSONObject getRequiredJSONObject(JSONArray array, int i, String key) {
        try {
            return array.getJSONObject(i);
        } catch (Exception e) {
            throw new BadParametersException("Entry " + i + " in field '" + key + "' missing or not JSONObject", e);
        }
    }

    public static JSONObject getOptionalJSONObject(JSONArray array, int i) {
        try {
            return array.getJSONObject(i);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the same object typed as a Map, so changes through the map alter the JSON object.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject object) {
    	return object;
    }

}
