package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.json.JsonObject;

/**
 * Wraps the json of a CM generic document and names its properties.
 */
public class GenericDocument{

	// property names of the CM genericDocument object
	public static final String OMPN_DEFAULTNAME = "defaultName";
	public static final String OMPN_NAME = "name";
	public static final String OMPN_DEFAULTSCREENTIP = "defaultScreenTip";
	public static final String OMPN_SCREENTIP = "screenTip";
	public static final String OMPN_DOCID = "documentID";
	public static final String OMPN_TAGS = "tags";
	public static final String OMPN_CONTENT = "content";
	public static final String OMPN_TYPE = "type";
	/**
	 * This is a value of the type property, not a property name.
	 */
	public static final String OM_TYPE = "genericDocument";
	public static final String OMPN_DOCTYPE = "documentType";
	public static final String OMPN_OWNER = "owner";
	
	private final JsonObject json;
	
	/**
	 * Wraps the specified generic document json.
	 */
	public GenericDocument(JsonObject json){
		// The object is kept as given, so changes made through getJson() also alter the caller's
		// JSON.
		this.json = json;
	}

	public JsonObject getJson() {
		return json;
	}
	
}
