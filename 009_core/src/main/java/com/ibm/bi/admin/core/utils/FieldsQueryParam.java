/*
 * Parses a fields specification such as "name,owner{defaultName,id},parent.id" into two arrays: a
 * flat list of top-level property names, and a list of reference entries shaped {refPropName,
 * properties} that name the sub-properties wanted for one top-level property. The constructor
 * picks the input string and appends the implicit fields, then calls parse. parse first runs
 * parseParams, which tokenizes the string into a map from each top-level name to its sub-property
 * array. It then runs translateMapToCmQueryOptions, which turns that map into the two arrays.
 * Every syntax error raises AdminException with the same fixed message.
 */
package com.ibm.bi.admin.core.utils;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

public class FieldsQueryParam
{
	/**
	 * Holds each top-level name once, in HashMap iteration order rather than input order.
	 */
	private JsonArray properties = null;
	/**
	 * Stays null until the first addRefProp call, so a specification with no sub-properties leaves
	 * getRefProps returning null rather than an empty array.
	 */
	private JsonArray refProps = null;
	
	/**
	 * The tokenizer returns delimiters as tokens, so braces drive the nesting depth and commas are
	 * skipped; a run of commas produces no empty token.
	 */
	private static final String DELIMS_FIELD = ",{}";
	private static final String DELIMS_PROPERTY_REGEX = "\\.";
	private static final String DELIMS_PROPERTY = ".";

	private static final String ERROR_MSG = "Invalid syntax for parameter fields.";

	public FieldsQueryParam(String queryString)
			throws AdminException
	{
		this(queryString, null, true);	
	}
			
	public FieldsQueryParam(String queryString, String defaults)
			throws AdminException
	{
		this(queryString, defaults, true);	
	}
			
	public FieldsQueryParam(String queryString, String defaults, boolean addImplicitDefaults)
			throws AdminException
	{
		// Missing or empty input falls back to defaults, then to "defaultName"; a non-empty query
		// string ignores defaults entirely.
		if (queryString == null || queryString.isEmpty()) {
			if (defaults == null) {
				defaults = "defaultName";
			}
			queryString = defaults;
		}
		
		// The leading comma keeps the appended names separate even when the input already ends
		// with a comma, because commas are skipped. A name the caller already listed collapses
		// into the same map key.
		if (addImplicitDefaults) {
			queryString = queryString.concat(",modificationTime,version,id");
		}
		
		properties = new JsonArray();
		
		this.parse(queryString);
	}

	public JsonArray getProperties()
	{
		return this.properties;
	}
	
	public boolean hasProperty(String prop)
	{
		if (properties == null) {
			return false;
		}
		
		return properties.contains(prop);
	}
	
	public JsonArray getRefProps()
	{
		return this.refProps;
	}

	/**
	 * Looks up an entry by name. An existing entry gets the new names merged in without
	 * duplicates; otherwise a new entry holding the given array is appended. During construction
	 * each key is passed only once, so merging happens only on later calls.
	 */
	public void addRefProp(String key, JsonArray props)
	{
		if (refProps == null) {
			refProps = new JsonArray();
		}
		
		for (Object refPropObj : refProps) {
			JsonObject refProp = (JsonObject) refPropObj;
			if (refProp.getString("refPropName").equals(key)) {
				// Merge duplicate refProps
				mergeRefProps(props, refProp);
				
				return;
			}
		}
		
		JsonObject newRefProp = new JsonObject();
		newRefProp.put("refPropName", key);
		newRefProp.put("properties", props);
		
		this.refProps.add(newRefProp);
		
	}
	
	private void mergeRefProps(JsonArray props, JsonObject refProp)
	{
		JsonArray currProps = refProp.getArray("properties");
		for(Object newProp : props) {
			String newStrProp = (String) newProp;
			if (!currProps.contains(newStrProp)) {
				currProps.add(newStrProp);
			}
		}
		
	}

	private void parse(String params)
	{
		Map<String, JsonArray> paramsMap = parseParams(params);
		translateMapToCmQueryOptions(paramsMap);
	}

	private void translateMapToCmQueryOptions(Map<String, JsonArray> paramsMap)
	{
		for (String key : paramsMap.keySet()) {
			properties.add(key);
			JsonArray value = paramsMap.get(key); 
			
			if (!value.isEmpty()) {
				addRefProp(key, value);
			}
		}
		
	}

	/**
	 * Builds a map from name to sub-properties, allowing one level of braces. Trace for
	 * "a{b,c},d.e": a, at depth 0, becomes the current parent with an empty array; "{" raises the
	 * depth to 1; b and c are added to a; "}" returns the depth to 0; d.e maps d to [e]. The
	 * result is a=[b,c], d=[e].
	 */
	private Map<String, JsonArray> parseParams(String params)
	{
		Map<String, JsonArray> paramsMap = new HashMap<String, JsonArray>();
		
		StringTokenizer st = new StringTokenizer(params, DELIMS_FIELD, true);

		// Tracks the most recent undotted name seen at depth 0. A brace group attaches to this
		// name even if dotted tokens came in between. A group with no earlier name fails, because
		// the empty-string key is absent from the map.
		String possibleTokenBeforeOpeningBracket = "";
		int bracketCounter = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			
			// Skip comma always
			if (token.contentEquals(",")) {
				continue;
			} 
			
			// Only one level of nesting is allowed: a second "{" before "}" fails, and so does a
			// "}" with no open brace.
			if (token.contentEquals("{")) {
				if (bracketCounter > 0) {
					throw new AdminException(ERROR_MSG);
				} else {
					bracketCounter++;
				}
			} else if (token.contentEquals("}")) {
				if (bracketCounter == 0) {
					throw new AdminException(ERROR_MSG);
				} else {
					bracketCounter--;
				}
				
			} else {
				// split drops trailing empty parts, so "a." becomes one part and then fails the
				// dot check. ".b" yields an empty first part, "a.b.c" has three parts, and a lone
				// "." has none; each of these fails.
				String[] propArray = token.split(DELIMS_PROPERTY_REGEX);
				
				// If propArray > 2 then token is invalid support only single level properties.
				if (propArray.length == 2) {
					// InvalidSyntax if there are parts missing or the token is inside brackets.
					if (bracketCounter > 0 || propArray[0].isEmpty() || propArray[1].isEmpty()) {
						throw new AdminException(ERROR_MSG);
					}

					// Sub-properties are appended without a duplicate check, so "a.b,a.b" gives
					// a=[b,b].
					if (!paramsMap.containsKey(propArray[0])) {
						paramsMap.put(propArray[0], new JsonArray());
					}
					paramsMap.get(propArray[0]).add(propArray[1]);
					
				} else if (propArray.length == 1) {
					// There should be no dots on branch node tokens.
					// Otherwise INVALID SYNTAX
					if (token.contains(DELIMS_PROPERTY)) {
						throw new AdminException(ERROR_MSG);
					}

					if (bracketCounter > 0) {
						JsonArray parentProps = paramsMap.get(possibleTokenBeforeOpeningBracket);
						if (parentProps == null) {
							throw new AdminException(ERROR_MSG);
						}
						parentProps.add(propArray[0]);
					} else {
						possibleTokenBeforeOpeningBracket = token;
						if (!paramsMap.containsKey(propArray[0])) {
							paramsMap.put(propArray[0], new JsonArray());
						}
					}
					
				} else {
					throw new AdminException(ERROR_MSG);
				}
			}
		}
		
		// An unclosed "{" at the end of the input is an error.
		if (bracketCounter > 0) {
			throw new AdminException(ERROR_MSG);
		}
		
		return paramsMap;
	}
	
	
	@Override
	public int hashCode() {
		// Both fields feed hashCode and equals, which keeps the two consistent; refProps may be
		// null on either side, and Objects handles that.
		return Objects.hash(properties, refProps);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof FieldsQueryParam)) {
			return false;
		}
		
		if (this == obj) {
			return true; //self check
		}
		
		FieldsQueryParam fieldsObj = (FieldsQueryParam) obj;
		return Objects.equals(properties, fieldsObj.properties)
				&&
				Objects.equals(refProps, fieldsObj.refProps);
	}
}
