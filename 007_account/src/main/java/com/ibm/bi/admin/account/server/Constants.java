/*
 * Shared constants for the account LDAP store: directory names, objectClass values, attribute
 * names, and the integer codes passed into CreateUserException. LdapServiceProvider builds user
 * DNs from COGNOSOUDN and these attribute names, and picks a code from here to tell callers why an
 * operation failed.
 */
package com.ibm.bi.admin.account.server;

public class Constants {
	
	//Entry related fields
	public static final String OBJECTCLASS = "objectClass";
	/**
	 * COGNOSOUDN and COGNOSOUUSERS hold the same DN. User DNs are built under the first, while
	 * LdapManageService checks for and creates the organizational unit through the second.
	 */
	public static final String COGNOSOUDN = "ou=cognos,dc=ibm,dc=com";
	public static final String COGNOSOUUSERS = "ou=cognos,dc=ibm,dc=com";
	public static final String OBJECTCLASS_groupOfNames = "groupOfNames";
	public static final String OBJECTCLASS_groupOfNames_L = "groupofNames";
	public static final String OBJECTCLASS_Top = "top";
	public static final String OBJECTCLASS_inetOrgPerson = "inetOrgPerson";
	public static final String OBJECTCLASS_organizationalPerson = "organizationalPerson";
	public static final String OBJECTCLASS_person = "person";
	public static final String OBJECTCLASS_norbeviaAccountCustomClass = "norbeviaAccountCustomClass";
	/**
	 * Pairs are joined by "##" and each pair is name:value, so this yields
	 * "objectClass:groupofNames##objectClass:top##member:" with the member value left open at the
	 * end.
	 */
	public static final String GROUPSPEC = OBJECTCLASS+":"+OBJECTCLASS_groupOfNames_L+"##"+OBJECTCLASS+":"+
										   OBJECTCLASS_Top+"##member:";
	public static final String USERSPEC = OBJECTCLASS+":"+OBJECTCLASS_inetOrgPerson+"##"+OBJECTCLASS+":"+
			  							  OBJECTCLASS_Top+"##"+OBJECTCLASS+":"+OBJECTCLASS_person+"##"+OBJECTCLASS+":"+
			  							  OBJECTCLASS_organizationalPerson;	
	
	public static final String SPEC_DN_KEY = "dn";
	
    public static final String USER_STOREID_ATTRIBUTE = "departmentNumber";
	public static final String USER_ID_ATTRIBUTE = "uid";
	public static final String USER_MAIL_ATTRIBUTE = "mail";
	public static final String USER_DISPLAY_NAME_ATTRIBUTE = "displayName";
	public static final String USER_GIVENNAME_ATTRIBUTE = "givenName";
    public static final String USER_ACCOUNT_CUSTOM_MODIFIABLE = "norbeviaAccountModifiable";
	public static final String USER_PASSWORD_ATTRIBUTE="userPassword";
	public static final String USER_COMMON_NAME_ATTRIBUTE = "cn";
	public static final String USER_SHORT_NAME_ATTRIBUTE = "sn";

	public static final String GROUP_ID_ATTRIBUTE = "cn";	
	public static final String GROUP_DESCRIPTION_ATTRIBUTE = "description";	
	public static final String GROUP_STOREID_ATTRIBUTE = "businessCategory";
	public static final String GROUP_MEMBER_ATTRIBUTE = "member";

    //Internal error code
    public static final int INVALID_SCHEMA_ROOT_PATH = 1;
    /**
     * LdapServiceProvider raises 2 when the user DN already exists, and 3 when any other directory
     * call fails.
     */
    public static final int CONFLICT_USER = 2;
    public static final int LDAP_INTERNAL_ERROR = 3;

    public static final int PASSWORD_SHA_ALGO_MISSING = 4;
    

}
