/*
 * Holds the shared constants for the account commands: LDAP object class and attribute names, the
 * DN of the org unit that holds users, spec strings built from these names, and the numeric error
 * codes carried by CommandException.
 */
package com.ibm.bi.admin.account.command;

public class Constants {
	//ObjectType
	public static final String OBJECTCLASS = "objectClass";
	public static final String COGNOSOUDN = "ou=cognos,dc=ibm,dc=com";
	/**
	 * Same value as COGNOSOUDN. CommandConnection uses this one as the parent of every user DN and
	 * as the root of the export walk.
	 */
	public static final String COGNOSOUUSERS = "ou=cognos,dc=ibm,dc=com";
	public static final String OBJECTCLASS_groupOfNames = "groupOfNames";
	public static final String OBJECTCLASS_groupOfNames_L = "groupofNames";
	public static final String OBJECTCLASS_Top = "top";
	public static final String OBJECTCLASS_inetOrgPerson = "inetOrgPerson"; 
	public static final String OBJECTCLASS_organizationalPerson = "organizationalPerson"; 
	public static final String OBJECTCLASS_person = "person"; 
	public static final String OBJECTCLASS_norbeviaAccountCustomClass = "norbeviaAccountCustomClass"; 
	
	/**
	 * Built at class load from the names above. GROUPSPEC reads
	 * objectClass:groupofNames##objectClass:top##member:, that is, attr:value pairs joined by ##.
	 */
	public static final String GROUPSPEC = OBJECTCLASS + ":" + OBJECTCLASS_groupOfNames_L + "##" + OBJECTCLASS + ":" + OBJECTCLASS_Top +"##member:";
	public static final String USERSPEC = OBJECTCLASS + ":" + OBJECTCLASS_inetOrgPerson + "##" + OBJECTCLASS + ":" + OBJECTCLASS_Top + "##" + OBJECTCLASS + ":" + OBJECTCLASS_person + "##" + OBJECTCLASS + ":" + OBJECTCLASS_organizationalPerson;
	
	public static final String SPEC_DN_KEY = "dn";
	//User attrs
	public static final String USER_STOREID_ATTRIBUTE = "departmentNumber";
	/**
	 * Attribute that names each user's RDN, as in uid=name,ou=...
	 */
	public static final String USER_ID_ATTRIBUTE = "uid";
	public static final String USER_MAIL_ATTRIBUTE = "mail";	 
	public static final String USER_DISPLAY_NAME_ATTRIBUTE = "displayName";
	public static final String USER_GIVENNAME_ATTRIBUTE = "givenName";
	public static final String USER_PASSWORD_ATTRIBUTE = "userPassword";
	public static final String USER_COMMON_NAME_ATTRIBUTE = "cn";
	public static final String USER_SHORT_NAME_ATTRIBUTE = "sn";
	 
	//Group attrs
	public static final String GROUP_ID_ATTRIBUTE = "cn";
	public static final String GROUP_DESCRIPTION_ATTRIBUTE = "description";
	public static final String GROUP_STOREID_ATTRIBUTE =  "businessCategory";
	public static final String GROUP_MEMBER_ATTRIBUTE =  "member";
	// error code
	public static final int INVALID_SCHEMA_ROOT_PATH = 1;
	public static final int CONFLICT_USER            = 2;
	public static final int LDAP_INTERNAL_ERROR      = 3;
	public static final int PASSWORD_SHA_ALGO_MISSING =4;
}
