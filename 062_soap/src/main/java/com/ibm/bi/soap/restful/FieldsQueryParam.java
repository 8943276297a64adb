package com.ibm.bi.soap.restful;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.BridgeError;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parses a "fields" value such as "a,b{c,d},e.f" into a flat property list plus refProps for
 * properties that have sub-properties.
 */
public class FieldsQueryParam {

	private JsonArray properties = null;
	private JsonArray refProps = null;
	
	private final String delimsField = ",{}";
	/**
	 * split() takes a regex, so the dot is escaped. A bare "." would match every character.
	 */
	private final String delimsPropertyRegex = "\\.";
	private final String delimsProperty = ".";
	
	/**
	 * Parses the fields query parameter and provides results in the form of entitled JsonArrays.
	 * These arrays are provided when calling the ContentManager query() method. 
	 */
	public FieldsQueryParam(String queryString) throws HttpException
	{
		this(queryString, null);
	}

	/**
	 * Parses the fields query parameter and provides results in the form of entitled JsonArrays.
	 * These arrays are provided when calling the ContentManager query() method. 
	 */
	public FieldsQueryParam(String queryString, String defaults) throws HttpException
	{	
		String props;
		
		// use the query string if given, otherwise the provided defaults or "defaultName"
		if(queryString == null || queryString.isEmpty()) 
		{
			// use the default fields
			props = defaults == null ? "defaultName" : defaults; 
		}
		else
		{
			props = queryString;
		}
		
		// add required fields to the property list
		final String requiredFields = ",modificationTime,version,id"; 
		// Always appended. For example, a null query with no defaults parses
		// "defaultName,modificationTime,version,id". A leading comma is harmless because commas
		// are skipped, and repeats collapse in the map.
		props += requiredFields;
		
		// parse the property list
		properties = new JsonArray();
		parse(props);
	}
	

	/**
	 * Returns the properties found in the fields query parameter.
	 */
	public JsonArray getProperties()
	{
		return properties;
	}
	
	/**
	 * Returns the ref properties found in the fields query parameter.
	 */
	public JsonArray getRefProps()
	{
		return refProps;
	}
	
	/**
	 * Parses the passed "fields" parameter to extract all information, populating the properties and refProps arrays.
	 */
	private void parse(String params)
	{
		Map<String, JsonArray> paramsMap;
		
		// step 1 : parse properties and ref properties into a map
		paramsMap = parseParams(params);
		
		// step 2 : translate map to CM query
		translateMapToCmQueryOptions(paramsMap);
	}
	
	
	/**
	 * Translates a paramsMap hashmap into actual entitled CM query options: <br>
	 * properties and refProps arrays.
	 */
	private void translateMapToCmQueryOptions(Map<String, JsonArray> paramsMap) 
	{

		// HashMap order is unspecified, so properties do not keep the order they were requested
		// in.
		for (Map.Entry<String, JsonArray> entry : paramsMap.entrySet())
		{
			properties.add(entry.getKey());
			
			if ( ! entry.getValue().isEmpty() )
			{
				// refProps stays null when no property has sub-properties. buildQueryOptions uses
				// that null to decide whether to send options.
				if (refProps == null) 
				{
					refProps = new JsonArray();
				}
				
				// entry has sub-properties
				JsonObject newRefProp = new JsonObject();
				newRefProp.put("refPropName", entry.getKey());
				newRefProp.put("properties", entry.getValue());
				refProps.add(newRefProp);
			}
		}
	}
	
	
	/**
	 * Parse the passed "fields" parameter and do basic syntax check.
	 * Produce an easy property map object structure.
	 * 
	 * The hashmap maps properties as first level key and subproperties as value.
	 * 
	 * Only ONE level of sub-properties is allowed 
	 * (i.e fields=property1{prop1,prop2}, property2.prop3 is valid)
	 * but property1{prop1{prop2}} is not.
	 */
	private Map<String, JsonArray> parseParams(String params)
	{
		// parsing status
		Map<String, JsonArray> paramsMap = new HashMap<String, JsonArray>();
		// true makes the tokenizer return ",", "{" and "}" as tokens, which drives the bracket
		// tracking below.
		StringTokenizer st = new StringTokenizer(params, delimsField, true);
		
		// initialize at non existing property name
		String possibleTokenBeforeOpeningBracket = "";
		
		// bracket level
		int bracketCounter = 0;
		
		// Loop and process all tokens
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			
			// Case comma separator, nothing to do
			if (token.contentEquals(","))
			{
				continue;
			}
			
			//Case opening bracket found, increase bracket level
			if (token.contentEquals("{"))
			{
				// A second "{" before the matching "}" would mean nesting, and only one level is
				// allowed.
				if (bracketCounter > 0)
				{
					throwBadFormat(params);
				}
				bracketCounter++;
				continue;
			}
			
			//Case closing bracket found, decrease bracket level
			if (token.contentEquals("}"))
			{
				if (bracketCounter == 0)
				{
					throwBadFormat(params);
				}
				
				bracketCounter--;
				continue;
			}
			
			// split drops trailing empty strings, so "a." gives a single element and is caught
			// below. ".b" gives ["", "b"]. "a.b.c" gives three elements and is rejected.
			String[] propArray = token.split(delimsPropertyRegex);
			
			// Case sub-property
			if (propArray.length == 2)
			{
				// Dotted sub-property not allowed inside brackets, and both parts must be non-empty
				if (bracketCounter > 0 || propArray[0].isEmpty() || propArray[1].isEmpty())
				{
					throwBadFormat(params);
				}
				
				// Dotted and braced forms share one entry, so "a.b,a{c}" yields a with [b, c].
				if ( ! paramsMap.containsKey( propArray[0] ) )
				{
					paramsMap.put(propArray[0], new JsonArray());
				}
				paramsMap.get( propArray[0] ).add(propArray[1]);
			}
			
			// Case property
			else if (propArray.length == 1)
			{
				// Case property with a trailing dot
				if (token.contains(delimsProperty))
				{
					throwBadFormat(params);
				}
				
				if (bracketCounter > 0)
				{
					// Inside brackets, names attach to the last top-level property seen. A leading
					// "{x}" finds no entry for the initial "" and is rejected.
					JsonArray subProperties = paramsMap.get(possibleTokenBeforeOpeningBracket);
					if (subProperties == null)
					{
						// brackets without a preceding property name
						throwBadFormat(params);
					}
					subProperties.add(propArray[0]);
				}
				else
				{
					possibleTokenBeforeOpeningBracket = token;
					if ( ! paramsMap.containsKey(propArray[0]) )
					{
						paramsMap.put(propArray[0], new JsonArray());
					}
				} 
			}
			else
			{
				throwBadFormat(params);
			}
		}
		
		// Case unmatched bracket
		if (bracketCounter > 0)
		{
			throwBadFormat(params);
		}
		
		return paramsMap;
	}
		
	/**
	 * Always throws. Callers rely on it never returning, for example where subProperties is null
	 * just before it is used.
	 */
	private void throwBadFormat(String value)
	{
		throw new HttpException(400, new Message(
				BridgeError.INVALID_QUERY_PARAMETER_VALUE, "fields", value));
	}
}
