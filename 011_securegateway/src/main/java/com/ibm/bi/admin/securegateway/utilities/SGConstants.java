/*
 * Holds the shared string constants for the secure gateway admin code. These are URL path pieces,
 * JSON property names, arrays of attribute names grouped by response kind, comma-joined property
 * lists and a permission-letter table. Every member is public static final and is set when the
 * class initializes. Several are built by joining earlier constants, so a change to a base
 * constant carries into every value made from it. The class has no methods and no state beyond
 * these values.
 */
package com.ibm.bi.admin.securegateway.utilities;

import java.util.ArrayList;
import java.util.Arrays;

public class SGConstants
{
	public static final String SG_CONFIG_BASE_PATHINFO = "/v1/sgconfig";
	public static final String SG_BASE_PATHINFO_V1 = "/v1";
	/**
	 * Built from SG_BASE_PATHINFO_V1, so it reads "/v1/getClientList"; changing the version
	 * constant changes this path too.
	 */
	public static final String SG_CLIENTLIST_PATHINFO = SG_BASE_PATHINFO_V1 + "/getClientList";
	/**
	 * Unlike the paths above, these three have no leading slash, so they are bare segments rather
	 * than rooted paths.
	 */
	public static final String SG_DESTINATIONS_PATHINFO = "destinations";
	public static final String SG_CLIENTLOGS_PATHINFO = "clientLogs";
	public static final String SG_QUALITYTEST_PATHINFO = "qualityTest";

	// response constants
	public static final String SG_RESP_PROP_NAME_OBJECTS = "objects";
	public static final String SG_RESP_PROP_NAME_GATEWAYID = "gatewayID";
	public static final String SG_RESP_PROP_NAME_DESTINATIONID = "destinationID";
	public static final String SG_RESP_PROP_NAME_SECUREKEYID = "secureKeyID";
	public static final String SG_RESP_PROP_NAME_SECURITYTOKEN = "securityToken";
	public static final String SG_RESP_PROP_NAME_EXPIRY = "expiry";
	public static final String SG_RESP_PROP_NAME_DATA = "data";
	public static final String SG_RESP_PROP_NAME_TYPE = "type";
	public static final String SG_RESP_PROP_NAME_BLOCKEDBYACL = "blockedByACL";
	public static final String SG_RESP_PROP_NAME_INVALID = "invalid";
	public static final String SG_RESP_PROP_NAME_ERRORTYPE = "errorType";
	public static final String SG_RESP_PROP_NAME_ERRORCODE = "errorCode";
	public static final String SG_RESP_PROP_NAME_ERRORSTRING = "errorString";
	public static final String SG_RESP_PROP_NAME_TOKENEXPIRED = "tokenExpired";
	/**
	 * This is a value, not a property name: the error-type text for an expired token, distinct
	 * from the tokenExpired key above.
	 */
	public static final String SG_RESP_PROP_VALUE_TOKENEXPIREDERROR = "TokenExpiredError";
	public static final String SG_RESP_PROP_NAME_ACL = "ACL";
	public static final String SG_RESP_PROP_NAME_CANCREATE = "canCreate";
	public static final String SG_RESP_PROP_NAME_DS_CONNS = "dataserver_connections";

	// settable and gettable
	public static final String SG_PROP_NAME_TOKENEXPINDAYS = "tokenExpInDays";
	public static final String SG_PROP_NAME_DEFAULTNAME = "defaultName";
	public static final String SG_PROP_NAME_REGENTOKEN = "regenToken";
	public static final String SG_PROP_NAME_HOST = "host";
	public static final String SG_PROP_NAME_PORT = "port";
	public static final String SG_PROP_NAME_STATUS = "status";

	/**
	 * Two of these keys use capitalized forms ("OnPremHost", "OnPremPort"), so keys must match
	 * case exactly.
	 */
	public static final String SGDESTINATIONS_PROP_NAME_HOSTNAME = "hostname";
	public static final String SGDESTINATIONS_PROP_NAME_CONNECTIONINFO = "connection_info";
	public static final String SGDESTINATIONS_PROP_NAME_ONPREMHOST = "OnPremHost";
	public static final String SGDESTINATIONS_PROP_NAME_ONPREMPORT = "OnPremPort";
	
	/**
	 * Server keys mix snake_case and camelCase, so each string has to be kept exactly as written.
	 */
	public static final String SGSERVER_PROP_NAME_DESC = "desc";
	public static final String SGSERVER_PROP_NAME_ENF_TOK_SEC = "enf_tok_sec";
	public static final String SGSERVER_PROP_NAME_TOKEN_EXP = "token_exp";
	public static final String SGSERVER_PROP_NAME_ENABLED = "enabled";
	public static final String SGSERVER_PROP_NAME_REGEN_TOKEN = "regen_token";
	public static final String SGSERVER_PROP_NAME_IP = "ip";
	public static final String SGSERVER_PROP_NAME_TLS = "tls";
	public static final String SGSERVER_PROP_NAME_CLIENTPORT = "clientPort";
	public static final String SGSERVER_PROP_NAME_PROTOCOL = "protocol";
	public static final String SGSERVER_PROP_NAME_IPRULES = "ipRules";
	public static final String SGSERVER_PROP_NAME_ENABLE_CLIENT_TLS = "enable_client_tls";
	public static final String SGSERVER_PROP_NAME_CLIENT_TLS = "client_tls";
	public static final String SGSERVER_PROP_NAME_SNI = "sni";
	public static final String SGSERVER_PROP_NAME_TIMEOUT = "timeout";
	public static final String SGSERVER_PROP_NAME_COMPRESSDATA = "compressData";
	public static final String SGSERVER_PROP_NAME_MODIFIEDAT = "modified_at";
	public static final String SGSERVER_PROP_NAME_SERVERCERT = "serverCert";

	// CM
	public static final String CM_PROP_NAME_MODIFICATIONTIME = "modificationTime";
	public static final String CM_PROP_NAME_ID = "id";

	public static final String SGSERVER_PROP_VALUE_TLS = "TLS";
	public static final String SGSERVER_PROP_VALUE_MUTUALAUTH = "mutualauth";

	public static final String ENDPOINT_PATH_SECUREGATEWAYS = "/securegateways";
	/**
	 * A template with the {id} placeholder twice, one after each path segment, so it is not a
	 * literal path.
	 */
	public static final String ENDPOINT_PATH_SECUREGATEWAYS_DESTINATIONS = "/securegateways/{id}/destinations/{id}";

	/**
	 * These arrays mix constants with literals that repeat constant values (for example
	 * "defaultName" equals CM_PROP_NAME_DEFAULTNAME), so renaming a constant does not update the
	 * literals.
	 */
	public static final String[] SG_ATTRIBUTES_FOR_SG_RESPONSE = { SG_PROP_NAME_STATUS, "connected", SG_RESP_PROP_NAME_ACL, "connectedClientsArr", "created_at" };
	/**
	 * The one-gateway list differs from the all-gateways list that follows only by including
	 * "owner".
	 */
	public static final String[] CM_ATTRIBUTES_FOR_ONE_SG_RESPONSE = { CM_PROP_NAME_ID, "defaultName", "tenantID", CM_PROP_NAME_MODIFICATIONTIME, "owner", "hasChildren",
			"gatewayID", "securityToken", "port", "expiry", "tokenExpInDays" };
	public static final String[] CM_ATTRIBUTES_FOR_ALL_SG_RESPONSE = { CM_PROP_NAME_ID, "defaultName", "tenantID", CM_PROP_NAME_MODIFICATIONTIME, "hasChildren", "gatewayID",
			"securityToken", "port", "expiry", "tokenExpInDays" };
	public static final String[] SG_ATTRIBUTES_FOR_DEST_RESPONSE = { SG_PROP_NAME_STATUS, SG_PROP_NAME_PORT, SGDESTINATIONS_PROP_NAME_HOSTNAME,
			SGDESTINATIONS_PROP_NAME_CONNECTIONINFO, "created_at" };
	public static final String[] CM_ATTRIBUTES_FOR_DEST_RESPONSE = { CM_PROP_NAME_ID, "defaultName", "tenantID", CM_PROP_NAME_MODIFICATIONTIME, "owner", "destinationID",
			"gatewayID", "securityToken", "blockedByACL", "dataserver_connections" };
	/**
	 * After a create, only three attributes are listed: id, defaultName and destinationID.
	 */
	public static final String[] CM_ATTRIBUTES_FOR_DEST_RESPONSE_AFTER_CREATE = { CM_PROP_NAME_ID, "defaultName", "destinationID" };
	/**
	 * As with gateways, the one-item list adds "owner" over the all-items list that follows.
	 */
	public static final String[] CM_ATTRIBUTES_FOR_ONE_DEST_DATASOURCE_RESPONSE = { CM_PROP_NAME_ID, "defaultName", "tenantID", CM_PROP_NAME_MODIFICATIONTIME, "owner",
			"destinationID", "blockedByACL", SG_RESP_PROP_NAME_SECUREKEYID };
	public static final String[] CM_ATTRIBUTES_FOR_ALL_DEST_DATASOURCE_RESPONSE = { CM_PROP_NAME_ID, "defaultName", "tenantID", CM_PROP_NAME_MODIFICATIONTIME, "destinationID",
			"blockedByACL", SG_RESP_PROP_NAME_SECUREKEYID };
	
	public static final String SG_RESP_PROP_TYPE_VALUE_GATEWAY = "gateway";
	public static final String SG_RESP_PROP_TYPE_VALUE_DESTINATION = "gatewayDestination";

	public static final String CM_PROP_NAME_SPEC = "specification";
	public static final String CM_PROP_NAME_STOREID = "storeID";

	public static final String CM_OBJECT_TYPE_SG = "secureGateway";
	public static final String CM_OBJECT_TYPE_SECUREKEY = "secureKey";
	public static final String CM_PROP_NAME_DEFAULTNAME = "defaultName";

	/**
	 * Six spec field names, all taken from constants above: securityToken, port, host, expiry,
	 * gatewayID and tokenExpInDays.
	 */
	public static final String[] CM_ATTRIBUTES_FOR_SG_SPEC = new String[] { SG_RESP_PROP_NAME_SECURITYTOKEN, SG_PROP_NAME_PORT, SG_PROP_NAME_HOST, SG_RESP_PROP_NAME_EXPIRY,
			SG_RESP_PROP_NAME_GATEWAYID, SG_PROP_NAME_TOKENEXPINDAYS };

	/**
	 * Joined with commas and no spaces, this reads
	 * "owner.defaultName,storeID,defaultName,tenantID,disabled,hasChildren,modificationTime,specification".
	 * The ALL variant drops owner.defaultName, and both SGD variants drop hasChildren.
	 */
	public static final String GET_ONE_SG_CMPROPS = "owner.defaultName" + "," + CM_PROP_NAME_STOREID + "," + CM_PROP_NAME_DEFAULTNAME + "," + "tenantID"
			+ "," + "disabled" + "," + "hasChildren" + "," + CM_PROP_NAME_MODIFICATIONTIME + "," + CM_PROP_NAME_SPEC;
	public static final String GET_ALL_SG_CMPROPS = CM_PROP_NAME_STOREID + "," + CM_PROP_NAME_DEFAULTNAME + "," + "tenantID" + "," + "disabled" + ","
			+ "hasChildren" + "," + CM_PROP_NAME_MODIFICATIONTIME + "," + CM_PROP_NAME_SPEC;
	public static final String GET_ONE_SGD_CMPROPS = "owner.defaultName" + "," + CM_PROP_NAME_STOREID + "," + CM_PROP_NAME_DEFAULTNAME + "," + "tenantID"
			+ "," + "disabled" + "," + CM_PROP_NAME_MODIFICATIONTIME + "," + CM_PROP_NAME_SPEC;
	public static final String GET_ALL_SGD_CMPROPS = CM_PROP_NAME_STOREID + "," + CM_PROP_NAME_DEFAULTNAME + "," + "tenantID" + "," + "disabled" + ","
			+ CM_PROP_NAME_MODIFICATIONTIME + "," + CM_PROP_NAME_SPEC;

	/**
	 * The shortest list, three names: "owner.defaultName,storeID,defaultName".
	 */
	public static final String GET_ONE_SGDK_CMPROPS = "owner.defaultName" + "," + CM_PROP_NAME_STOREID + "," + CM_PROP_NAME_DEFAULTNAME;

	public static final String[] SG_TRUSTED_SERVICES = { "moser" };

	/**
	 * Copied from SG_TRUSTED_SERVICES into a new ArrayList when the class loads, so it starts with
	 * the same single entry. Later edits to this list do not change the array, nor the reverse.
	 */
	public static final ArrayList<String> SG_TRUSTED_SERVICES_LIST = new ArrayList<String>(Arrays.asList(SG_TRUSTED_SERVICES));
	
	public static final String PATHINFO_GLASS_DIGITALCONTEXT = "/bi/v1/digitalcontext";
	public static final String PATHINFO_USER_ACCOUNT = "/bi/v1/users/~/account";

	public static final String USERTYPE_VALUE_TRIAL = "Trial";

	/**
	 * One brace-delimited string with unquoted keys and values. Each lowercase letter grants a
	 * permission and its uppercase twin denies it, across read, write, execute, traverse and
	 * setPolicy. For example, "w" maps to write with access grant and "W" to write with access
	 * deny.
	 */
	public static final String permissionsMap = "{" + "r: {name:read, access:grant}," + "w: {name:write, access:grant}," + "x: {name:execute, access:grant},"
			+ "t: {name:traverse, access:grant}," + "p: {name:setPolicy, access:grant}," + "R: {name:read, access:deny}," + "W: {name:write, access:deny},"
			+ "X: {name:execute, access:deny}," + "T: {name:traverse, access:deny}," + "P: {name:setPolicy, access:deny}" + "}";

	/**
	 * Fixed message text for a failed destination certificate download.
	 */
	public static final String CERTIFICATE_DOWNLOAD_ERROR ="error while downloading destination certificate"; 
	
	
}
