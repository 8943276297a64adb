package com.ibm.bi.config;

import java.util.ArrayList;

/**
 * Constants shared among multiple classes
 */
public abstract class ConfigConstants {

    /**
     * Prefix for tenants in first layer of flipper
     */
    public static final String LAYER1_TENANTS = "tenants";

    /**
     * Default value for first layer of flipper
     */
    public static final String LAYER1_DEFAULT = "default";

    /**
     * Name of Notification service
     */
    public static final String SUBJECT_NOTIFICATION = "notification";

    /**
     * Keyname in configuration(MCF subject)
     */
    public static final String SENDER = "defaultSender";

    /**
     * Notification parameter names
     */
    public static final String MCF_PARM_NC_SENDER = "defaultSender";
    public static final String MCF_PARM_NC_MAILSERVER = "smtpMailServer";
    public static final String MCF_PARM_NC_ACCOUNT = "smtpAccount";
    public static final String MCF_PARM_ENABLE_SSL = "SSLencryptionEnabled";

    /*
     * Global category
     */
    public final static String GLOBAL_NC_PREFIX = "NC.";
    
    /**
     * Example: "NC." + "defaultSender" gives "NC.defaultSender".
     */
    public static final String PARM_GLOBAL_NC_SENDER = GLOBAL_NC_PREFIX+MCF_PARM_NC_SENDER;
    public static final String PARM_GLOBAL_NC_MAILSERVER = GLOBAL_NC_PREFIX+MCF_PARM_NC_MAILSERVER;
    public static final String PARM_GLOBAL_NC_ACCOUNT = GLOBAL_NC_PREFIX+MCF_PARM_NC_ACCOUNT;    
    public static final String PARM_GLOBAL_NC_SSL = GLOBAL_NC_PREFIX+MCF_PARM_ENABLE_SSL;
    
    public static final String AAA_GLOBAL_KEY_NAME = "AAA.global";
    public static final String COGSTARTUP_AAA_PARAM_NAME = "AAA";
    public static final String COGSTARTUP_INSTANCES_PARAM_NAME_AUTHPROVIDER = "authProvider";
    
    public static final String ACTIVE_CMURL_KEY_NAME = "contentManager";

    /**
     * array list to hold all services that are enabled with dynamic config service
     */
    private static ArrayList<String> subjectList = new ArrayList<String>();
    static {
        //Add static subject to this list
        subjectList.add(SUBJECT_NOTIFICATION);
    }

    /**
     * Only "notification" is in the list, filled by the static block. Matching is exact and
     * case-sensitive, and null returns false.
     */
    public static boolean isSupportedSubject(String subject) {
        return subjectList.contains(subject);
    }
}
