/*
 * Shared string and number constants for account handling: LDAP object classes and attribute
 * names, spec templates in GeneralSpec text form, content-store search paths, built-in namespace
 * identifiers, query limits and numeric user-update error codes.
 */
package com.ibm.bi.admin.account.commons;

public class Constants {
	public static final String OBJECTCLASS = "objectClass";
	public static final String COGNOSOUDN = "ou=cognos,dc=ibm,dc=com";
	/**
	 * Holds the same DN string as COGNOSOUDN.
	 */
	public static final String COGNOSOUUSERS = "ou=cognos,dc=ibm,dc=com";

	public static final String OBJECTCLASS_groupOfNames = "groupOfNames";
	/**
	 * Differs from OBJECTCLASS_groupOfNames only in the case of one letter, and matches the
	 * spelling written into GROUPSPEC.
	 */
	public static final String OBJECTCLASS_groupOfNames_L = "groupofNames";
	public static final String OBJECTCLASS_Top = "top";
	
	public static final String OBJECTCLASS_inetOrgPerson= "inetOrgPerson";
	public static final String OBJECTCLASS_organizationalPerson = "organizationalPerson";
	public static final String OBJECTCLASS_person= "person";
	
	/**
	 * When parsed by fromSpec, this gives objectClass -> [groupofNames, top] and member -> [""],
	 * since a key with nothing after the colon gets an empty value.
	 */
	public static final String GROUPSPEC = "objectClass:groupofNames"+GeneralSpec.LINE_SEPERATOR+"objectClass:top"+GeneralSpec.LINE_SEPERATOR+"member:" ;
	/**
	 * Four objectClass lines are joined with "##", so fromSpec yields one key, objectClass, with
	 * four values and no dn.
	 */
	public static final String USERSPEC = "objectClass:inetOrgPerson" + GeneralSpec.LINE_SEPERATOR 
			+ "objectClass:top" + GeneralSpec.LINE_SEPERATOR + "objectClass:person" + GeneralSpec.LINE_SEPERATOR 
			+ "objectClass:organizationalPerson" ;
	
	public static final String SPEC_DN_KEY = "dn";
	public static final String USER_STOREID_ATTRIBUTE = "departmentNumber";
	public static final String USER_ID_ATTRIBUTE = "uid";
	public static final String ID = "id";
	public static final String NAMESPACE_ID = "nsid";
	public static final String USER_MAIL_ATTRIBUTE = "mail";
	public static final String USER_DISPLAY_NAME_ATTRIBUTE = "displayName";
	public static final String USER_PASSWORD_ATTRIBUTE = "userPassword";
	public static final String USER_COMMON_NAME_ATTRIBUTE = "cn";
	/**
	 * Same attribute as USER_SUR_NAME_ATTRIBUTE below.
	 */
	public static final String USER_SHORT_NAME_ATTRIBUTE = "sn";
	
	/**
	 * Same attribute name as USER_COMMON_NAME_ATTRIBUTE.
	 */
	public static final String GROUP_ID_ATTRIBUTE = "cn";
	public static final String GROUP_DESCRIPTION_ATTRIBUTE = "description";
	public static final String GROUP_STOREID_ATTRIBUTE = "businessCategory";
	public static final String GROUP_MEMBER_ATTRIBUTE = "member";

	
	/**
	 * Same value as NORBEVIA_NAMESPACE_SP, and equal to what
	 * AccountHelper.convertToSearchPathFromName returns for "Norbevia".
	 */
	public static final String NORBEVIA_BUILT_IN_NAMPESPACE = "CAMID(\":\")";
	public static final String SYSTEM_DIRECTORY_SEARCH_PATH = "/directory";
	public static final String SYSTEM_CAPABILITY_SEARCH_PATH = "/capability";
	public static final String SYSTEM_ADMINFOLDER = "/adminFolder";
	
	public static final String USER_TELEPHONENUMBER_ATTRIBUTE = "telephoneNumber";
	public static final String USER_PREFERREDLANGUAGE_ATTRIBUTE = "preferredLanguage";
	public static final String USER_DESCRIPTION_ATTRIBUTE = "description";
	public static final String USER_FACSIMILETELEPHONENUMBER_ATTRIBUTE = "facsimileTelephoneNumber";
	public static final String USER_GIVENNAME_ATTRIBUTE = "givenName";
	public static final String USER_HOMEPHONE_ATTRIBUTE = "homePhone";
	public static final String USER_MOBILE_ATTRIBUTE = "mobile";
	public static final String USER_PAGER_ATTRIBUTE = "pager";
	public static final String USER_POSTALADDRESS_ATTRIBUTE = "postalAddress";
	public static final String USER_SUR_NAME_ATTRIBUTE = "sn";
	
	/**
	 * Each call parses the template anew, so a caller can add keys such as dn to its copy without
	 * changing later templates.
	 */
	public static GeneralSpec GET_USERSPEC_TEMPLATE(){
		return GeneralSpec.fromSpec(USERSPEC);
	}
	public static GeneralSpec GET_GROUOPSPEC_TEMPLATE(){
		return GeneralSpec.fromSpec(GROUPSPEC);
	}
	public static final String INTERNAL_NAMESPACE_NAME = "NorbeviaEx";
	/**
	 * AccountHelper maps this name to CAMID(":"), matching it without regard to case.
	 */
	public static final String NORBEVIA_NAMESPACE_NAME = "Norbevia";
	public static final String NORBEVIA_NAMESPACE_SP = "CAMID(\":\")";
	public static final String INTERNAL_NAMESPACE_SP = "CAMID(\"CognosEx\")";
	
	public static final String SYSTEM_ALL_TYPE_ROOT = "//";
	/**
	 * Default of 100 objects per query, starting at offset 0.
	 */
	public static final int QUERY_NUMBEROFOBJECTS = 100;
	public static final int QUERY_NUMBEROFOBJECTS_STARTFROM = 0;
	public static final String JSONOBJECT_EMPTY = "{}";
	public static final String TYPE_NAMESPACE_LITERAL = "namespace";
	public static final String CONTEXT_ROOT_JNDI_NAME = "contextRoot";
	public static final String PACKAGEDEPLOYMENTFOLDER = "deployment";
	public static final int MAX_SEARCH_RESULTS_NUMBER = 50;
	
	/**
	 * A ready JSON body carrying a warning about duplicate entries.
	 */
	public static final String JSONOBJECT_DUPLICATE = "{\"warning\": \"Some of the entries you selected are already included. Duplicate entries were not added.\"}";
	/**
	 * Search paths of two built-in principals: Anonymous here and Everyone at the end.
	 */
	public static final String NORBEVIA_ANONYMOUS = "CAMID(\"::Anonymous\")";
	/**
	 * User-update error codes run from 1 to 7, one per kind of failure.
	 */
	public static final int ERR_USER_UPDATE_INVALID_PWD = 1;
	public static final int ERR_USER_UPDATE_USER_NOT_EXIST = 2;
	public static final int ERR_USER_UPDATE_STOREID_INVALID = 3;
	public static final int ERR_USER_UPDATE_LDAP_INTERNAL_FAILURE = 4;
	public static final int ERR_USER_UPDATE_SERVER_GENERAL_FAILURE = 5;
	public static final int ERR_USER_UPDATE_PARAM_INVALID = 6;
	public static final int ERR_USER_UPDATE_LDAP_SERVER_NOT_START = 7;
	
	public static final String CM_DUPLICATE_NAME_ERRCODE = "cmDuplicateName";
	/**
	 * BulkMembershipHelper compares object types against this value to recognise groups.
	 */
	public static final String GROUP = "group";
	public static final String EVERYONE_SP = "CAMID(\"::Everyone\")";
}
