/*
 * Holds a fixed registry of known user preference names, built as each static constant
 * self-registers while the class initializes. Each preference knows its short name, an optional
 * long CM name and an optional option type. The type decides how a stored CM value converts to the
 * value the UI receives, and two constants override that conversion. Lookups by either the short
 * or the long name go through the static get method.
 */
package com.ibm.bi.userprofile.utilities;

import java.util.HashMap;

public class UserPreference
{

    /**
     * Keyed by short name and filled by the private constructor. It must stay declared above the
     * constants, because static initializers run in textual order; otherwise it would still be
     * null when the first constructor calls put.
     */
    public static HashMap<String, UserPreference> allPreferences = new HashMap<String, UserPreference>();

    /**
     * Filled only by the three-argument option constructor, keyed by the long name. It lets get
     * resolve a preference from its full CM identifier.
     */
    public static HashMap<String, UserPreference> allPreferencesWithLongName = new HashMap<String, UserPreference>();

    /**
     * Plain preferences have no type and no long name. So getCMName returns the short name,
     * isOptionsProperty is false, and mapToUIValue passes values through unchanged.
     */
    public final static UserPreference CONTENTLOCALE = new UserPreference("contentLocale");     //$NON-NLS-1$

    public final static UserPreference FORMAT = new UserPreference("format");                  //$NON-NLS-1$

    public final static UserPreference TIMEZONEID = new UserPreference("timeZoneID");           //$NON-NLS-1$

    public final static UserPreference PRODUCTLOCALE = new UserPreference("productLocale");     //$NON-NLS-1$

    public final static UserPreference EMAIL = new UserPreference("email"); //$NON-NLS-1$

    /**
     * The two-argument option constructor sets the long name equal to the short name. The CM name
     * is therefore "listViewSeparator", and the long-name map gets no entry.
     */
    public final static UserPreference LISTVIEWSEPARATOR = new OptionBasedUserPreference("listViewSeparator", 
                                                                                             "portalOptionListSeparator"); //$NON-NLS-1$

    public final static UserPreference AUTOMATICPAGEREFRESH = new OptionBasedUserPreference("automaticPageRefresh", 
                                                                                            "portalOptionInt"); //$NON-NLS-1$

    public final static UserPreference SHOWOPTIONSUMMARY = new OptionBasedUserPreference("showOptionSummary", 
                                                                                            "portalOptionBoolean");  //$NON-NLS-1$

    public final static UserPreference LINESPERPAGE = new OptionBasedUserPreference("linesPerPage", "portalOptionInt"); //$NON-NLS-1$

    public final static UserPreference DISPLAYMODE = new OptionBasedUserPreference("displayMode", 
                                                                                       "portalOptionDisplayMode");    //$NON-NLS-1$

    public final static UserPreference COLUMNSPERPAGE = new OptionBasedUserPreference("columnsPerPage",  
                                                                                            "portalOptionInt");  //$NON-NLS-1$

    public final static UserPreference SHOWWELCOMEPAGE = new OptionBasedUserPreference("showWelcomePage",  
                                                                                             "portalOptionBoolean"); //$NON-NLS-1$

    public final static UserPreference SHOWHIDDENOBJECTS = new OptionBasedUserPreference("showHiddenObjects",  
                                                                                            "portalOptionBoolean"); //$NON-NLS-1$

    public final static UserPreference CMMPORTAL = new OptionBasedUserPreference("cmmPortal",  
                                                                            "portalOptionXMLEncodedXML");  //$NON-NLS-1$

    public final static UserPreference HOMEPAGE = new OptionBasedUserPreference("homePage", "portalOptionString");      //$NON-NLS-1$

    public final static UserPreference SHOWHINTS = new OptionBasedUserPreference("showHints", "portalOptionString");     //$NON-NLS-1$

    public final static UserPreference EXPRESSIONEDITORFONTSIZE = new OptionBasedUserPreference(
                                                                        "expressionEditorFontSize", "portalOptionInt");  //$NON-NLS-1$//$NON-NLS-2$

    public final static UserPreference IS_TOOLBAR_DOCKED = new OptionBasedUserPreference("isToolbarDocked",
                                                                    "genericOptionBoolean");                      //$NON-NLS-1$

    /**
     * Registered under both names, so get("accessibilityFeatures") and get with the full
     * identifier return this same object.
     */
    public final static UserPreference ACCESSIBILITYFEATURE = new OptionBasedUserPreference("accessibilityFeatures", 
                                                                        "genericOptionBoolean",                       //$NON-NLS-1$
                                                                        "http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures");   //$NON-NLS-1$

    public static UserPreference BIDIRECTIONALFEATURESENABLED = new OptionBasedUserPreference(
                                                                       "biDirectionalFeaturesEnabled",                //$NON-NLS-1$
                                                                       "genericOptionBoolean",                        //$NON-NLS-1$
                                                                       "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled"); //$NON-NLS-1$

    /**
     * The long name equals the short name, so both maps hold this object under the same key.
     */
    public static UserPreference BACKGROUNDSESSIONLOGGING = new OptionBasedUserPreference("backgroundSessionLogging",             //$NON-NLS-1$
                                                                        "genericOptionAnyURI", "backgroundSessionLogging" ); //$NON-NLS-1$ //$NON-NLS-2$


    public static UserPreference BASETEXTDIRECTION = new OptionBasedUserPreference("baseTextDirection",               //$NON-NLS-1$
                                                                        "genericOptionAnyURI",                        //$NON-NLS-1$
                                                                        "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection")          //$NON-NLS-1$
                                                                        {
                                                                            // A UI value "ltr" becomes the identifier with
                                                                            // "#ltr" appended. The cast means a non-String UI
                                                                            // value throws ClassCastException.
                                                                            public String mapToCMValue(Object uiValue)
                                                                            {
                                                                                final StringBuilder stringBuilder = new StringBuilder(
                                                                                    "http://developer.norbevia.com/ceba/constants/baseTextDirectionEnum#"); //$NON-NLS-1$
                                                                                return stringBuilder.append((String)uiValue)
                                                                                    .toString();
                                                                            }

                                                                            public String mapToUIValue(Object cmValue)
                                                                            {
                                                                                String strValue = (String)cmValue;
                                                                                // Keeps everything after the first '#'. Without a
                                                                                // '#', indexOf gives -1 and substring(0) returns the
                                                                                // whole string.
                                                                                int index = strValue.indexOf("#"); //$NON-NLS-1$
                                                                                return strValue.substring(index + 1);
                                                                            }
                                                                        };

    public static UserPreference SKIN = new OptionBasedUserPreference("skin", "portalOptionSearchPathSingleObject")   //$NON-NLS-1$ //$NON-NLS-2$
                                                                {
                                                                    // "dark" becomes
                                                                    // /portal/portalSkinFolder/portalSkin[@name="dark"].
                                                                    public String mapToCMValue(Object uiValue)
                                                                    {
                                                                        final StringBuilder stringBuilder = new StringBuilder(    
                                                                            "/portal/portalSkinFolder/portalSkin[@name=\"");  //$NON-NLS-1$
                                                                        return stringBuilder.append((String)uiValue).append("\"]").toString(); //$NON-NLS-1$
                                                                    }

                                                                    public String mapToUIValue(Object cmValue)
                                                                    {
                                                                        String strValue = (String)cmValue;
                                                                        int index = strValue.indexOf("\""); //$NON-NLS-1$
                                                                        if(index != -1){
                                                                            // From index+1 to length-2, so the trailing quote
                                                                            // and bracket are dropped: the path above gives back
                                                                            // "dark". A value with no quote is returned as is.
                                                                            return strValue.substring(index + 1, strValue.length() - 2);
                                                                        }
                                                                        return strValue;
                                                                    }
                                                                };

    /**
     * Short name, used as the key in allPreferences and as the key the UI sees.
     */
    protected String name = null;

    /**
     * Long CM name. It stays null for plain preferences and is the short name for two-argument
     * option preferences.
     */
    protected String fullName = null;

    /**
     * Option type string that drives the conversion in mapToUIValue. It is null for plain
     * preferences.
     */
    protected String type = null;

    /**
     * Tries the short-name map first, then the long-name map, and returns null when neither holds
     * the name.
     */
    public static UserPreference get(String name)
    {
        UserPreference preference = allPreferences.get(name);
        
        if(preference == null){
          preference = allPreferencesWithLongName.get(name);
        }
        return preference;
    }
    
    /**
     * Every constant passes through here. A repeated name would replace the earlier entry in
     * allPreferences.
     */
    private UserPreference(String name){
        this.name = name;
        allPreferences.put(name, this);
    }

    public String getName()
    {
        return name;
    }

    public boolean isOptionsProperty()
    {
        return false;
    }

    public String getOptionType()
    {
        return this.type;
    }

    public String getCMName()
    {
        return fullName != null ? fullName : name;

    }

    /**
     * Identity by default. Only the two overriding constants build a different CM value.
     */
    public Object mapToCMValue(Object uiValue)
    {
        return uiValue;
    }

    /**
     * Only String inputs are converted. "true" under a boolean type gives Boolean.TRUE, and "25"
     * under portalOptionInt gives Long 25. A non-numeric string there makes Long.valueOf throw
     * NumberFormatException. Any other type or non-String value is returned unchanged.
     */
    public Object mapToUIValue(Object cmValue)
    {
        if(cmValue instanceof String)
        {
            String strValue = (String)cmValue;

            if(isBooleanType())
            {
                return Boolean.valueOf(strValue);
            }
            else if(isIntOrLongType())
            {
                return Long.valueOf(strValue);
            }
        }

        return cmValue;
    }

    private boolean isIntOrLongType()
    {
        // Only "portalOptionInt" counts, and its values become Long, not Integer.
        return this.type != null ? this.type.equals("portalOptionInt") : false;
    }
    
    private boolean isBooleanType()
    {
        // Both boolean type names count. Boolean.valueOf yields true only for "true" ignoring
        // case, and false for anything else.
        return this.type != null ? (this.type.equals("portalOptionBoolean")|| this.type.equals("genericOptionBoolean")) : false;
    }
    
    /**
     * Marks preferences stored as options: isOptionsProperty returns true and each instance
     * carries a type.
     */
    private static class OptionBasedUserPreference extends UserPreference
    {

        OptionBasedUserPreference(String name, String type)
        {

            super(name);
            this.fullName = name;
            this.type = type;
        }

        OptionBasedUserPreference(String name, String type, String fullName)
        {
            // super registers the short name first, then the long name is registered only when
            // non-null.
            super(name);
            this.fullName = fullName;
            this.type = type;
            if(fullName != null)
            {
                allPreferencesWithLongName.put(fullName, this);
            }
        }

        public boolean isOptionsProperty()
        {
            return true;
        }
    }
}
