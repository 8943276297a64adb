/*
 * Defines a fixed registry of user preferences and how each value is converted between the UI form
 * and the CM form. Each instance adds itself to allPreferences under its short name when
 * constructed, and option-based ones built with three arguments also register under their full
 * name, so get can resolve either form. Option-based entries carry a type string that mapToUIValue
 * uses to turn stored strings into Boolean or Long values, while SKIN and BASETEXTDIRECTION
 * override both mapping methods to wrap or unwrap their values.
 */
package com.ibm.bi.admin.resources.shared.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Map to a User Preference.
 */
public class UserPreference {
	
	/**
	 * Both maps must stay above the constants: static fields initialise in text order and every
	 * constructor writes into these maps, so moving them lower makes class loading fail with a
	 * NullPointerException.
	 */
	public static final Map<String, UserPreference> allPreferences = new HashMap<String, UserPreference>();
	/**
	 * Holds only preferences built with the three-argument constructor, keyed by full name;
	 * two-argument option preferences are not here because their full name equals the short name.
	 */
	protected static final Map<String, UserPreference> allPreferencesWithLongName = new HashMap<String, UserPreference>();
	
	public static final UserPreference CONTENTLOCALE = new UserPreference("contentLocale");
	public static final UserPreference FORMAT = new UserPreference("format");
	public static final UserPreference TIMEZONEID = new UserPreference("timeZoneID");
	public static final UserPreference PRODUCTLOCALE = new UserPreference("productLocale");
	public static final UserPreference EMAIL = new UserPreference("email");
	
	public static final UserPreference LISTVIEWSEPARATOR = new OptionBasedUserPreference("listViewSeparator","portalOptionListSeparator");
	public static final UserPreference AUTOMATICPAGEREFRESH = new OptionBasedUserPreference("automaticPageRefresh","portalOptionInt");
	public static final UserPreference SHOWOPTIONSUMMARY = new OptionBasedUserPreference("showOptionSummary","portalOptionBoolean");
	public static final UserPreference LINESPERPAGE = new OptionBasedUserPreference("linesPerPage","portalOptionInt");
	public static final UserPreference DISPLAYMODE = new OptionBasedUserPreference("displayMode","portalOptionDisplayMode");
	public static final UserPreference COLUMNSPERPAGE = new OptionBasedUserPreference("columnsPerPage","portalOptionInt");
	public static final UserPreference SHOWWELCOMEPAGE = new OptionBasedUserPreference("showWelcomePage","portalOptionBoolean");
	public static final UserPreference SHOWHIDDENOBJECTS = new OptionBasedUserPreference("showHiddenObjects","portalOptionBoolean");
	public static final UserPreference CMMPORTAL = new OptionBasedUserPreference("cmmPortal","portalOptionXMLEncodedXML");
	public static final UserPreference HOMEPAGE = new OptionBasedUserPreference("homePage","portalOptionString");
	public static final UserPreference SHOWHINTS = new OptionBasedUserPreference("showHints","portalOptionString");
	
	public static final UserPreference ACCESSIBILITYFEATURE = new OptionBasedUserPreference("accessibilityFeatures","genericOptionBoolean","http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures");
	public static final UserPreference BIDIRECTIONALFEATURESENABLED = new OptionBasedUserPreference("biDirectionalFeaturesEnabled","genericOptionBoolean","http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled");
	public static final UserPreference BACKGROUNDSESSIONLOGGING = new OptionBasedUserPreference("backgroundSessionLogging","genericOptionAnyURI","backgroundSessionLogging");
	public static final UserPreference BASETEXTDIRECTION = new OptionBasedUserPreference("baseTextDirection","genericOptionAnyURI","http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection") {
		public String mapToCMValue(Object uiValue){
			StringBuilder stringBuilder = new StringBuilder("http://developer.norbevia.com/ceba/constants/baseTextDirectionEnum#");
			return stringBuilder.append((String)uiValue).toString();
		}

		// Returns the text after the first '#', so "a#rtl" gives "rtl"; with no '#', indexOf gives
		// -1 and substring(0) returns the whole string.
		public String mapToUIValue(Object cmValue){
			String strValue = (String)cmValue;
			int index = strValue.indexOf("#");
			return strValue.substring(index+1);
		}
	};
	
	public static final UserPreference SKIN = new OptionBasedUserPreference("skin","portalOptionSearchPathSingleObject") {
		// Wraps the skin name as a search path, so "corporate" becomes
		// /portal/portalSkinFolder/portalSkin[@name="corporate"].
		public String mapToCMValue(Object uiValue){
			StringBuilder stringBuilder = new StringBuilder("/portal/portalSkinFolder/portalSkin[@name=\"");
			return stringBuilder.append((String)uiValue).append("\"]").toString();
		}
		
		// Takes the text after the first double quote and drops the last two characters, which in
		// a path built by mapToCMValue are the closing quote and bracket; a value with no quote is
		// returned unchanged.
		public String mapToUIValue(Object cmValue){
			String strValue = (String)cmValue;
			int index = strValue.indexOf("\"");
			if (index != -1){
				return strValue.substring(index+1,strValue.length()-2);
			}
			return strValue;
		}
	
	};
	
	
	
	/**
	 * Plain preferences leave fullName and type null.
	 */
	public String name = null;
	public String fullName = null;
	public String type = null;

	/**
	 * Short names win: the full-name map is consulted only when no preference has this short name,
	 * and null is returned when neither matches.
	 */
	public static UserPreference get(String name) {
		UserPreference pref = allPreferences.get(name);
		
		if (pref == null){
			pref = allPreferencesWithLongName.get(name);
		}
		
		return pref;
	}

	private UserPreference(String name) {
		this.name = name;
		allPreferences.put(this.name, this);
	}

	public String getName() {
		return name;
	}

	public boolean isOptionsProperty() {
		return false;
	}
	
	public String getOptionType() {
		return type;
	}
	
	/**
	 * For two-argument option preferences fullName equals name, so this differs from getName only
	 * for entries built with an explicit full name.
	 */
	public String getCMName() {
		return ( (fullName != null ) ? fullName : name);
	}
	
	public Object mapToCMValue(Object uiValue){
		return uiValue;
	}
	
	/**
	 * Converts only String input of known types: the two boolean types use Boolean.valueOf, so
	 * "true" gives true and any other text false, and "portalOptionInt" uses Long.valueOf, which
	 * throws NumberFormatException on text such as "ten". Other values pass through unchanged.
	 */
	public Object mapToUIValue(Object cmValue){
		if (cmValue instanceof String) {
			if (isBooleanType()){
				return Boolean.valueOf( (String) cmValue);
			}else if (isIntOrLongType()) {
				return Long.valueOf( (String) cmValue);
			}
		}
		return cmValue;
	}
	
	private boolean isIntOrLongType(){
		return (type!=null && type.equals("portalOptionInt"));
	}
	
	private boolean isBooleanType(){
		return (type!=null
			&& (
				type.equals("portalOptionBoolean")
				|| type.equals("genericOptionBoolean")
			)
		);
	}
    
	public static class OptionBasedUserPreference extends UserPreference {
		
		OptionBasedUserPreference(String name,String type) {
			super(name);
			fullName = name;
			this.type = type;
		}
		
		OptionBasedUserPreference(String name,String type, String fullName) {
			super(name);
			this.fullName = fullName;
			this.type = type;
			if (this.fullName != null){
				allPreferencesWithLongName.put(this.fullName, this);
			}
		}
		
		public boolean isOptionsProperty(){
			return true;
		}

	}
}
