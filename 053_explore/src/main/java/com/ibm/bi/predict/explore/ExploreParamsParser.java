package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.explore.ExploreParams.Group;
import com.ibm.bi.predict.explore.ExploreParams.Grouping;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * ExploreParamsParser parses a JSON object containing the request parameters.
 * It returns an ExploreParams object.
 * Keys for reading from the JSON object:
 * <dl>
 * <dt>requestedItemCount</dt><dd>nnodes (int)
 * <dt>version</dt><dd>version (required string)</dd>
 * <dt>requestId</dt><dd>requestId (optional string)</dd>
 * <dt>locale</dt><dd>localeStr (optional string)</dd>
 * <dt>target</dt><dd>target (optional string)</dd>
 * <dt>candidates</dt><dd>candidates (required array of strings)</dd>
 * <dt>groupings</dt><dd>required array</dd>
 * <dt>  id</dt><dd>grouping ID (required string)</dd>
 * <dt>     groups</dt><dd>required array</dd>
 * <dt>  id</dt><dd>group ID (required string)</dd>
 * <dt>        members</dt><dd>list of group members (required array of strings)</dd>
 * </dl>
 * Some configuration is stored into the ExploreConfig.
 * <dl>
 * <dt>maxRelationships</dt><dd>max number of relationships (optional int)</dd>
 * <dt>minStrength</dt><dd>minimum relationship strength (optional double)</dd>
 * </dl>
 */
public class ExploreParamsParser {

	/** Passed to the algorithm as JSON */
	public static final String REQUESTID = "requestId";
	/** Passed to the algorithm as JSON */
	public static final String VERSION = "version";
	/** Passed to the algorithm as JSON */
	public static final String LOCALE = "locale";
	/** Passed to the algorithm as JSON; present only for supervised analysis */
	public static final String TARGET = "target";
	/** Passed to the algorithm as JSON */
	public static final String CANDIDATES = "candidates";
	/** Passed to the algorithm as JSON */
	public static final String GROUPINGS = "groupings";
	/** Passed to the algorithm as JSON within "groupings" */
	public static final String ID = "id";
	/** Passed to the algorithm as JSON within "groupings" */
	public static final String GROUPS = "groups";
	/** Passed to the algorithm as JSON within "groupings" > "groups" */
	public static final String MEMBERS = "members";
	/** Passed to the configuration */
	public static final String MAXRELATIONSHIPS = "maxRelationships";
	/** Passed to the configuration */
	public static final String MINSTRENGTH = "minStrength";
	/** Passed to the algorithm as JSON */
	public static final String SAMPLEDDATA = "sampledData";
	/** Passed to the constructor; values of 0 or less map to empty Optional;
	 *  may be omitted */
	public static final String REQUESTEDITEMCOUNT = "requestedItemCount";

	/** No static class instantiation */
	private ExploreParamsParser() {
	}

	/**
	 * Parse a JSON object containing the request parameters.
	 * It reads and defaults some optional fields (maxRelationships, minStrength)
	 * into the ExploreConfig; defaults are taken from the config;
	 * and it passes others (requestId, locale, nnodes) to separate entries in
	 * a new ExploreParams.
	 * @param obj
	 * 		The JSON object containing the request parameters
	 * @param config
	 * 		The ExploreConfig that gets some optional values
	 * @return
	 * 		The parsed ExploreParams
	 */
	public static ExploreParams parse(JSONObject obj, ExploreConfig config) {
		// All values are read before the config is touched, so a BadParametersException from any
		// field leaves the config unchanged.
		final String version = getRequiredString(obj, VERSION);
		final String requestId = getOptionalString(obj, REQUESTID);
		final String locale = getOptionalString(obj, LOCALE);
		final String target = getOptionalString(obj, TARGET);
		final List<String> candidates = getStringArray(obj, CANDIDATES);
		final List<Grouping> groupings = getGroupings(obj);
		final boolean sampledData = getOptionalBoolean(obj, SAMPLEDDATA, false);
		// -1 is the default when the key is absent; any value of 0 or less becomes
		// Optional.empty(), e.g. 0 or -5 give empty and 12 gives Optional.of(12).
		final int nnv = getOptionalInt(obj, REQUESTEDITEMCOUNT, -1);
		final Optional<Integer> nnodes = nnv <= 0? Optional.empty(): Optional.of(nnv);
		// The defaults come from the config itself, so an omitted key writes the current config
		// value back unchanged.
		final int maxRelationships = getOptionalInt(obj, MAXRELATIONSHIPS, config.maxNumberRelationships());
		final double minStrength = getOptionalDouble(obj, MINSTRENGTH, config.minimumRelationshipStrength());

		// The caller's config is changed in place, and the change outlives this call.
		config.maxNumberRelationships(maxRelationships);
		config.minimumRelationshipStrength(minStrength);

		return new ExploreParams(version, requestId, locale, target,
				candidates, groupings, sampledData, nnodes);
	}

	/**
	 * Extract the groupings.
	 * @param obj
	 * 		The JSON object containing the groupings.
	 * @return
	 * 		A list of the groupings from the JSON object.
	 */
	private static List<Grouping> getGroupings(JSONObject obj) {
		final JSONArray array = getRequiredJSONArray(obj, GROUPINGS);
		final int n = array.length();
		final List<Grouping> result = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// Each entry must be a JSON object; the error names the array key and the entry index.
			final JSONObject entry = getRequiredJSONObject(array, i, GROUPINGS);
			final String id = getRequiredString(entry, ID);
			final List<Group> groups = getGroups(entry);
			result.add(new Grouping(id, groups));
		}
		return result;
	}

	/**
	 * Extract the groups for a particular grouping.
	 * @param obj
	 * 		The JSON object containing the groups.
	 * @return
	 * 		A list of the groups from the specified JSON object.
	 */
	private static List<Group> getGroups(JSONObject obj) {
		final JSONArray array = getRequiredJSONArray(obj, GROUPS);
		final int n = array.length();
		final List<Group> result = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			final JSONObject entry = getRequiredJSONObject(array, i, GROUPS);
			final String id = getRequiredString(entry, ID);
			final List<String> members = getStringArray(entry, MEMBERS);
			result.add(new Group(id, members));
		}
		return result;
	}

	/**
	 * Return a JSONArray, verifying that it is present.
	 * 
	 * @param obj
	 * 		The JSON object containing the array
	 * @param key
	 * 		The key whose array is desired
	 * @return
	 * 		the JSONArray
	 */
	private static JSONArray getRequiredJSONArray(JSONObject obj, String key) {
		try {
			// Any exception, including a wrong value type, becomes a BadParametersException with
			// the original kept as the cause.
			return obj.getJSONArray(key);
		} catch (Exception e) {
			throw new BadParametersException("Required field '" + key + "'" +
					" missing or not JSONArray", e);
		}
	}

	/**
	 * Return a JSONObject entry from an array, verifying that it is present.
	 * 
	 * @param array
	 * 		The JSONArray containing the object
	 * @param i
	 * 		The index of the object
	 * @param key
	 * 		The key of the object's array (for error logging only)
	 * @return
	 * 		the JSONObject
	 */
	private static JSONObject getRequiredJSONObject(JSONArray array, int i,
			String key) {
		try {
			return array.getJSONObject(i);
		} catch (Exception e) {
			throw new BadParametersException("Entry " + i + " in field '" + key + "'" +
					" missing or not JSONObject", e);
		}
	}

	/**
	 * Return a required string, verifying that it is present.
	 * 
	 * @param obj
	 * 		The JSON object containing the string
	 * @param key
	 * 		The key whose string is desired
	 * @return
	 * 		the string
	 */
	private static String getRequiredString(JSONObject obj, String key) {
		try {
			// asString throws for null and the cast fails for non-strings; both are caught and
			// rethrown with the key in the message.
			return asString(obj.get(key));
		} catch (Exception e) {
			throw new BadParametersException("Required field '" + key + "'" +
					" missing or not string", e);
		}
	}

	/**
	 * Return an optional string, verifying that it is a string if present.
	 * 
	 * @param obj
	 * 		The JSON object containing the string
	 * @param key
	 * 		The key whose string is desired
	 * @return
	 * 		The string; null if not present
	 */
	private static String getOptionalString(JSONObject obj, String key) {
		try {
			final Object o = obj.opt(key);
			// A null from opt yields null rather than an error; any non-String value fails the
			// cast and is reported as not a string.
			return o == null? null: (String) o;
		} catch (Exception e) {
			throw new BadParametersException("Optional field '" + key + "'" +
					" not string", e);
		}
	}

	/**
	 * Return an optional int, or the default value.
	 * 
	 * @param obj
	 * 		The JSON object containing the item
	 * @param key
	 * 		The key whose int is desired
	 * @param defaultValue
	 * 		The default value if the object is not present
	 * @return
	 * 		The int
	 */
	private static int getOptionalInt(JSONObject obj, String key, int defaultValue) {
		// Unlike the string readers, this does no exception wrapping of its own.
		return obj.optInt(key, defaultValue);
	}

	/**
	 * Return an optional boolean, or the default value.
	 * 
	 * @param obj
	 * 		The JSON object containing the item
	 * @param key
	 * 		The key whose boolean is desired
	 * @param defaultValue
	 * 		The default value if the object is not present
	 * @return
	 * 		The boolean
	 */
	private static boolean getOptionalBoolean(JSONObject obj, String key, boolean defaultValue) {
		return obj.optBoolean(key, defaultValue);
	}

	/**
	 * Return an optional double, or the default value.
	 * 
	 * @param obj
	 * 		The JSON object containing the item
	 * @param key
	 * 		The key whose double is desired
	 * @param defaultValue
	 * 		The default value if the object is not present
	 * @return
	 * 		The double
	 */
	private static double getOptionalDouble(JSONObject obj, String key, double defaultValue) {
		return obj.optDouble(key, defaultValue);
	}

	/**
	 * Get a required JSONArray, verify that it contains strings, convert
	 * JSONStrings to Java strings, and return a List<String>.
	 * 
	 * @param obj
	 * 		The JSON object containing the array
	 * @param key
	 * 		The key whose array is desired; the key must exist and its
	 *     	value must be a JSON array
	 * @return
	 * 		A list of Java strings initialized from the array in the JSON object
	 */
	private static List<String> getStringArray(JSONObject obj, String key) {
		JSONArray array;
		try {
			array = obj.getJSONArray(key);
		} catch (Exception e) {
			throw new BadParametersException("Required field '" + key + "'" +
					" missing or not array", e);
		}
		// An empty array gives an empty list; the parser accepts it.
		final int n = array.length();
		final ArrayList<String> result = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			try {
				// Every entry must be a non-null String; the error names the index, e.g. "Field
				// 'candidates' entry 2 missing or not string".
				final String s = asString(array.get(i));
				result.add(s);
			} catch (Exception e) {
				throw new BadParametersException("Field '"
						+ key + "' entry " + i +
						" missing or not string", e);
			}
		}
		return result;
	}

	/**
	 * Convert an object into a string or throw an exception if it is not a String
	 * @param o
	 * 		The object
	 * @return
	 * 		The Java String
	 */
	private static String asString(Object o) {
		// The null check gives its own message; a non-String such as a number fails the cast with
		// a ClassCastException.
		if (o == null) {
			throw new BadParametersException("object is null");
		}
		return (String) o;
	}
}
