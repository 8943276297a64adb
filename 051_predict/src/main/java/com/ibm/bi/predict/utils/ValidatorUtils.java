package com.ibm.bi.predict.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Utility to help write validation methods
 *
 */
public class ValidatorUtils {

	private static final Logger LOGGER = PredictLoggerFactory.getLogger(ValidatorUtils.class);

	private ValidatorUtils() {
	}

	/**
	 * Verify that the paths specified in the parameters exist in the input json.
	 * <p>
	 * Variable params, or keys, are used to specify the paths to navigate the input json. Isolated keys are checked in the input
	 * json. Otherwise, they are assumed to be a path to check. A path is a list of strings which match an object key or an Integer
	 * which is interpreted as an array index. Below are examples of verifying input paths using verifyParams.
	 * </p>
	 * <p>
	 * Example:
	 * </p>
	 * <p>
	 * JSON Input:
	 * </p>
	 * 
	 * <pre>
	 * {
	 * 	"foo" : {
	 * 		"bar" : 10,
	 * 		"far" : true,
	 * 		"fum" : [ "hello", "world"],
	 * 		"faz" : {
	 * 			"foo" : true
	 * 		}
	 * 	}
	 * }
	 * </pre>
	 * 
	 * Example Calls:
	 * 
	 * <pre>
	 * verifyParams(inputJson, paramsList(params(&quot;foo&quot;, &quot;bar&quot;)))
	 * verifyParams(inputJson, paramsList(params(&quot;foo&quot;, &quot;far&quot;)))
	 * verifyParams(inputJson, paramsList(params(&quot;foo&quot;, &quot;faz&quot;, &quot;foo&quot;)))
	 * </pre>
	 * 
	 * @param inputJson - the json to validate
	 * @param requiredParams - the list of params to validate against the inputJson
	 * @return - a list of the dot-joined paths that are missing
	 */
	public static List<String> verifyParams(final JSONObject inputJson, final List<Object[]> requiredParams) {

		// Each path is checked on its own, and missing paths keep the order of requiredParams. A
		// path that throws while being followed counts as missing.
		final List<String> missingParams = requiredParams.stream()
				.filter(p -> !exists(inputJson, p))
				.map(p -> stringify(p))
				.collect(Collectors.toList());

		return missingParams;
	}

	/**
	 * Keys are joined with toString, so params("foo", 0, "bar") becomes "foo.0.bar".
	 */
	private static String stringify(Object... p) {

		final List<String> l = Arrays.asList(p).stream()
				.map(v -> v.toString())
				.collect(Collectors.toList());

		final String[] a = new String [ l.size() ];
		
		return String.join(".", l.toArray(a));
	}

	/**
	 * Check whether or not the item that exists in the input json at the location specified by the keys parameter. The key can
	 * either be an Object key or a positional array index
	 * 
	 * @param inputJson - the input json to validate
	 * @param keys - a list of keys which are used to navigate the path in the JSONObject
	 * @return <code>true</code> if the value at the end of the path exists in the JSONObject and <code>false</code> otherwise.
	 */
	private static boolean exists(final JSONObject inputJson, final Object... keys) {
		if (inputJson == null) {
			return false;
		}

		try {

			// A single key is looked up at the top level and must be a String. Otherwise the cast
			// fails and the path counts as missing.
			if (keys.length == 1)
				return validateJsonData(inputJson, (String) keys[0]);

			// Intermediate keys are String for an object member or Integer for an array index. The
			// final key must be a String, and the value reached before it must be a JSONObject.
			final Object head = getInputJsonHead(inputJson, keys);

			return validateJsonData((JSONObject) head, (String) keys[keys.length - 1]);

		} catch (Exception e) {
			// Any exception counts as missing, including a bad cast, an out-of-range index or an
			// empty keys array (keys[-1]).
			LOGGER.warn("Error while attempting to validate JSON, error: ", e);
			return false;
		}

	}

	/**
	 * Check whether or not the item that exists in the input json at the location specified.
	 * 
	 * @param inputJson - the input json to validate
	 * @param head - the JSONObject to query for the key in the last array element
	 * @param i - index for the json descend
	 * @param keys - an array of keys
	 * @return <code>true</code> if the value at the end of the path exists in the JSONObject and <code>false</code> otherwise.
	 */
	public static boolean checkExistenceBasedOnInput(final JSONObject inputJson, final JSONObject head, final int i, String... keys) {
		
		// If keys[i] holds an object, only the presence of the last key is checked and an empty
		// value still passes. If it holds an array, every element must have a non-empty keys[1],
		// and an empty array passes. Otherwise, or after a JSONException, the check falls back to
		// head containing the last key.
		try {
			final Object o = inputJson.get(keys[i]);

			if (o instanceof JSONObject) {
				final JSONObject newHead = (JSONObject) o;
				return newHead.containsKey(keys[keys.length - 1]);
				
			}
			if (o instanceof JSONArray) {
				return existsArray((JSONArray) o,keys[1]);
			}
		} catch (JSONException e) {
			LOGGER.warn("JSON exception while checking for existence - message={}",e.getMessage(),e);
		}

		return head.containsKey(keys[keys.length - 1]);

	}

	/**
	 * Check the entire array for the contents of the key
	 * 
	 * @param o A JSONArray of items to check
	 * @param key The key or needed value
	 * @return Whether or not the key exists in all the items
	 * @throws JSONException
	 */
	private static boolean existsArray(final JSONArray o, final String key) throws JSONException {
		for (int j = 0; j < o.size(); j++) {
			if (!exists(o.getJSONObject(j), key)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the head of the json input file
	 * 
	 * @param inputJson - the input json
	 * @param keys - a list of object keys to help navigate the given json
	 * @return the value reached by following all keys except the last one
	 */
	private static Object getInputJsonHead(final JSONObject inputJson, final Object... keys) {

		Object head = inputJson;
		// Follows every key but the last. For ("foo", "faz", "foo") it stops at the object under
		// foo.faz.
		for (int i = 0; i < keys.length - 1; i++) {
			if (keys[i] instanceof String) {
				head = ((JSONObject) head).get(keys[i]);
			} else {
				head = ((JSONArray) head).get((Integer) keys[i]);
			}
		}

		return head;
	}

	/**
	 * Validate that the given data is not null and not empty
	 * 
	 * @param inputJson - the object to look the key up in
	 * @param key - the object key get
	 * @return true if the value exists and is not empty and false otherwise
	 */
	private static boolean validateJsonData(final JSONObject inputJson, final String key) {
		// True only when the key is present and its value is not empty.
		if (!inputJson.containsKey(key)) {
			return false;
		}
		Object value;

		try {
			value = inputJson.get(key);

		} catch (JSONException e) {

			LOGGER.warn("Error parsing inputJson", e);
			return false; // fail fast
		}

		return isObjectEmpty(value);
	}

	/**
	 * Despite the name, returns true when the value is present and non-empty. Any type other than
	 * array, object or string, such as a number or boolean, always counts as present.
	 */
	private static boolean isObjectEmpty(Object value) {
		if (value instanceof JSONArray) {
			return isJsonArrayEmpty(value);
		}

		if (value instanceof JSONObject) {
			return isJsonObjectEmpty(value);
		}

		if (value instanceof String) {
			return isJsonStringEmpty(value);
		}

		return true;
	}

	private static boolean isJsonArrayEmpty(Object value) {
		JSONArray jsonArray = (JSONArray) value;
		// True means the array has at least one element.
		return !jsonArray.isEmpty();
	}

	private static boolean isJsonObjectEmpty(Object value) {
		JSONObject jsonObject = (JSONObject) value;
		return !jsonObject.isEmpty();
	}

	private static boolean isJsonStringEmpty(Object value) {
		String jsonString = (String) value;
		return !jsonString.isEmpty();
	}

}
