package com.ibm.bi.content.apps.utils;

import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class FieldsQueryParam {
	
	private JsonArray properties = null;
	private JsonArray refProps = null;
	private final String delimsField=",{}";
	private final String delimsPropertyRegex="\\.";
	private final String delimsProperty=".";
	private final String errorMsg = "Invalid syntax for parameter fields.";
	
	public FieldsQueryParam(String queryString) throws ContentException{
			this(queryString, null);
	}
	
	public FieldsQueryParam(String queryString, String defaults, boolean includeDefaults) throws ContentException{
		if(queryString == null || queryString.isEmpty()){
			if(defaults == null){
				defaults= "defaultName";
			}
			queryString = defaults;
		}
		else if(includeDefaults && defaults != null && !defaults.isEmpty()){
			queryString = queryString + "," + defaults;
		}
		
		//Add the following properties to every query:
		queryString = queryString + ",modificationTime,version,id";
		
		properties = new JsonArray();
		parse(queryString);
	}
	
	public FieldsQueryParam(String queryString, String defaults) throws ContentException{
		this(queryString, defaults, false);
	}
	
	public JsonArray getProperties(){
		return properties;
	}
	
	public JsonArray getRefProps(){
		return refProps;
	}
	
	private void parse(String params){
		// Extract the names of the properties that we'll retrieve
		Map<String, JsonArray> paramsMap = parseParams(params);

		if ( paramsMap.containsKey("path")) {
			paramsMap.put("searchPath", new JsonArray());
			paramsMap.remove("path");
		}
		
		//Translate the map onto the CM query options object
		translateMapToCmQueryOptions(paramsMap);  		
	}
	
	private void translateMapToCmQueryOptions(Map<String, JsonArray> paramsMap){ 
		for(String key :  paramsMap.keySet()){
			properties.add(key); 
			//Build refProps
			if(!paramsMap.get(key).isEmpty()){
				if(refProps == null){
					refProps = new JsonArray();
				}
				JsonObject newRefProp = new JsonObject();
				newRefProp.put("refPropName", key);
				newRefProp.put("properties", paramsMap.get(key));
				refProps.add(newRefProp);
			}
		}
	}
	
	private Map<String, JsonArray> parseParams (String params) {	
		Map<String, JsonArray> paramsMap = new HashMap<String, JsonArray>();

		// Tokenize the names, with the delimiters we care about returned as tokens too
		StringTokenizer st = new StringTokenizer(params, this.delimsField, true);
		
		
		String possibleTokenBeforeOpeningBracket = "";
		int bracketCounter = 0;
		
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.contentEquals(",")) {
				continue;
			} else if (token.contentEquals("{")) {
				if (bracketCounter > 0) {
					throw new ContentException(this.errorMsg);
				} else {
					bracketCounter++;
				}
			} else if (token.contentEquals("}")) {
				if (bracketCounter == 0) {
					throw new ContentException(this.errorMsg);
				} else {
					bracketCounter--;
				}
			} else {
				
				// Check if we are in the middle of brackets i.e. we are actually recording refProps
				// then just add it to the list
					// E.g. token is either:
					//		"assetLabel"
					//		"addressPostalCodeRange"
				
				String[] propArray = token.split(this.delimsPropertyRegex); 
				
				if(propArray.length==2) {
					if (bracketCounter > 0 || propArray[0].isEmpty() || propArray[1].isEmpty()) {
						// e.g. ".property"
						// bracketCounter > 0 then we are still missing a "}"
						throw new ContentException(this.errorMsg);
					}
					// E.g. addressPostalCodeRange.lowerValue
					if (!paramsMap.containsKey(propArray[0])) {
						paramsMap.put(propArray[0], new JsonArray());
					}
					
					paramsMap.get(propArray[0]).add(propArray[1]);
				} else if (propArray.length==1) {
					if (token.contains(this.delimsProperty)) {
						throw new ContentException(this.errorMsg);
					} else if (bracketCounter > 0) {
						if (possibleTokenBeforeOpeningBracket.isEmpty()) {
							// e.g. "{property}" with no reference property name before the brace
							throw new ContentException(this.errorMsg);
						}
						// Within braces the token is a property of the preceding reference property
						
						paramsMap.get(possibleTokenBeforeOpeningBracket).add(propArray[0]);
						
					} else {
						possibleTokenBeforeOpeningBracket = token;
						// Add it into the params map
						if (!paramsMap.containsKey(propArray[0])) {
							paramsMap.put(propArray[0], new JsonArray());
						}
					}
				} else {
					// Not sure what the problem is with the query, just return a blanket statement
					throw new ContentException(this.errorMsg);
				}
			}
		}
		
		if (bracketCounter > 0) {
			// Meaning we are missing a }
			throw new ContentException(this.errorMsg);
		}
		return paramsMap;
	}
}
