/*
 * Collects string constants for user profile field names. It also builds a set of the five names
 * stored as plain CM properties rather than as options. Those five are the same strings that
 * UserPreference registers as plain, untyped preferences.
 */
package com.ibm.bi.userprofile.utilities;

import java.util.HashSet;
import java.util.Set;

/**
 * Shared constants for user profile handling.
 */
public class UserProfileUtil
{
    public static final String ACCOUNT = "account"; //$NON-NLS-1$

    public static final String CONTENTLOCALE = "contentLocale"; //$NON-NLS-1$

    public static final String EMAIL = "email"; //$NON-NLS-1$

    public static final String FORMAT = "format"; //$NON-NLS-1$

    public static final String NAME = "name"; //$NON-NLS-1$

    public static final String OPTIONS = "options"; //$NON-NLS-1$

    public static final String PRODUCTLOCALE = "productLocale"; //$NON-NLS-1$

    public static final String SEARCHPATH = "searchPath"; //$NON-NLS-1$

    public static final String TIMEZONEID = "timeZoneID"; //$NON-NLS-1$

    public static final String TYPE = "type"; //$NON-NLS-1$

    public static final String VALUE = "value"; //$NON-NLS-1$

    public static final String DEFAULTNAME = "defaultName"; //$NON-NLS-1$

    public static final String STOREID = "storeID"; //$NON-NLS-1$

    public static final String USERNAME = "userName"; //$NON-NLS-1$

    /**
     * Same string as the short and long name of the backgroundSessionLogging preference.
     */
    public static final String BACKGROUNDSESSIONLOGGING = "backgroundSessionLogging"; //$NON-NLS-1$

    public static final String EXPRESSIONEDITORFONTSIZE = "expressionEditorFontSize"; //$NON-NLS-1$
    
    public static final String LEVEL = "level"; //$NON-NLS-1$
    
    public static final String MESSAGE = "message"; //$NON-NLS-1$
    
    public static final String CODE = "code"; //$NON-NLS-1$
    
    /**
     * LEVEL, MESSAGE, CODE and CAUSE are plain string keys and are not part of the preference set.
     */
    public static final String CAUSE = "cause"; //$NON-NLS-1$

    /**
     * Filled once by the static block below when the class initializes. Its entries are the short
     * names with no option type in UserPreference.
     */
    public static final Set<String> CM_PREFERENCES_KEY_SET = new HashSet<String>();
    /**
     * This runs after the string constants above are assigned, since static initialization follows
     * textual order.
     */
    static
    {
        CM_PREFERENCES_KEY_SET.add(CONTENTLOCALE);
        CM_PREFERENCES_KEY_SET.add(EMAIL);
        CM_PREFERENCES_KEY_SET.add(FORMAT);
        CM_PREFERENCES_KEY_SET.add(PRODUCTLOCALE);
        CM_PREFERENCES_KEY_SET.add(TIMEZONEID);
    }
}
