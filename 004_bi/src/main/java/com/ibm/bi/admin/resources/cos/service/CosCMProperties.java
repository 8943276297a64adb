/*
 * Collects the object types, property names, search paths and property lists used when reading and
 * writing COS connection and location objects, plus a few static helpers. The tenant helpers build
 * a tenant's connections folder name and its search path from the same suffix. buildCredential
 * wraps a key pair in credential markup, and getUIPropName renames the three mapped properties to
 * their UI names. All members are static, and the private constructor keeps the abstract class
 * from being instantiated or extended from outside.
 */
package com.ibm.bi.admin.resources.cos.service;

import java.util.HashMap;
import java.util.Map;

public abstract class CosCMProperties {
    
    public static final String CMOBJTYPE_RESOURCEFOLDER = "resourceFolder"; 
    public static final String CMOBJTYPE_COSCONNECTION = "cosConnection"; 
    public static final String CMOBJTYPE_COSLOCATION = "cosLocation";   
    
    
    public static final String CMPROP_SEARCHPATH =  "searchPath";
    public static final String CMPROP_URI =  "uri";
    public static final String CMPROP_CREDENTIALS =  "credentials";
    public static final String CMPROP_TENANTID = "tenantID";
    public static final String CMPROP_DEFAULTNAME = "defaultName";
    public static final String CMPROP_CREATIONTIME = "creationTime";
    public static final String CMPROP_MODIFICATIONTIME = "modificationTime";
    public static final String CMPROP_STOREID = "storeID";
    public static final String CMPROP_HASCHILDREN = "hasChildren";
    public static final String CMPROP_OBJCLASS = "objectClass";
    public static final String CMPROP_PERMISSIONS = "permissions";
    public static final String CMPROP_HIDDEN = "hidden";
    public static final String CMPROP_DISABLED = "disabled";
    public static final String CMPREDICATE_NAME = "@name";
    
    public static final String CMPROP_CONNECTIONTYPE = "connectionType";
    /**
     * Fixed set of connectionType values; being protected, it is visible to this package and to
     * subclasses only.
     */
    protected static final String[] VALID_CONNECTIONTYPE = { "IBMCloudStorageOAuth", "AmazonS3", "Other" };
    
    public static final String CMPROP_SPEC = "specification";
    public static final String CMPROP_SPEC_BUCKET = "bucket";
    public static final String CMPROP_SPEC_PREFIX = "prefix";
    public static final String CMPROP_SPEC_REGION = "region";
    
    public static final String CMPROP_DATA = "data";

    /**
     * ROOT selects the resource folder named cosConnections under the top resource folder, and
     * ITEMS selects every resource folder directly inside it.
     */
    public static final String SEARCHPATH_COSCONNECTION_ROOT = "/resourceFolder/resourceFolder[@name='cosConnections']";
    public static final String SEARCHPATH_COSCONNECTION_ITEMS = "/resourceFolder/resourceFolder[@name='cosConnections']/resourceFolder" ;
    
    /**
     * Property lists are comma-separated names with no spaces; the GETALL list leaves out
     * credentials, while the GETONE list adds credentials, policies, description, owner and
     * ancestors.
     */
    protected static final String COSCONNECTION_CMPROPS_GETALL = "hasChildren,creationTime,type,connectionType,uri,modificationTime,tenantID,storeID,defaultName,disabled,hidden,permissions" ;

    protected static final String COSCONNECTION_CMPROPS_GETONE = "storeID,defaultName,type,creationTime,modificationTime,connectionType,credentials,uri,policies,permissions,tenantID," +
            "disabled,hidden,description,defaultDescription,searchPath,owner.defaultName,ancestors" ;
    /**
     * The two COS-service lists are the short forms: the connection list carries credentials and
     * uri, and the location list carries specification instead.
     */
    protected static final String COSCONNECTION_CMPROPS_FOR_COS_SERVICE = "defaultName,storeID,connectionType,credentials,uri,hidden,disabled" ;
    
    protected static final String COSLOCATION_CMPROPS_FOR_COS_SERVICE = "defaultName,storeID,specification,hidden,disabled" ;
    
    public static final String COSLOCATIONBYCONNID_CMPROPS = "id,defaultName,type,creationTime,modificationTime,specification,tenantID,disabled,hidden,permissions" ;
    /**
     * The scheduling list keeps only id, name and disabled; disabled is the flag the connection
     * service filters on when schedulingOnly is set.
     */
    public static final String COSOBJECTS_CMPROPS_FOR_SCHEDULING = "id,defaultName,disabled" ;

    public static final String COSLOCATION_CMPROPS = "id,defaultName,type,creationTime,modificationTime,specification,policies,permissions,tenantID," +
            "disabled,hidden,description,defaultDescription,searchPath,owner.defaultName,ancestors" ;

    
    /**
     * Maps CM property names to UI names and is filled once by the static block below; in this
     * code it is read only through getUIPropName.
     */
    protected static final Map<String, String> CMPROPUIMAPPING = new HashMap<String, String>();
    static {
    	CMPROPUIMAPPING.put(CMPROP_STOREID, "id");
    	CMPROPUIMAPPING.put(CMPROP_URI, "endpointUrl");
    	CMPROPUIMAPPING.put(CMPROP_OBJCLASS, "type");
    }
    
    /**
     * Keys used in request and response JSON; ENDPOINTURL is also the UI name given to uri in the
     * mapping above.
     */
    public static final String ACCESSKEY = "accessKey";
    public static final String SECRETKEY = "secretKey";
    public static final String ENDPOINTURL = "endpointUrl";
    public static final String CREDENTIAL = "credential";
    

    /**
     * Suffix added to a tenant id to name that tenant's connections folder; the helpers below use
     * the capitalized form.
     */
    public static final String CONNECTIONSSUFFIX = "connections";
    public static final String CONNECTIONSSUFFIX_CAPS = "Connections";

    public static final String PUBLIC_OBJECTS = "public objects";
    public static final String CM_OBJECTS = "objects";

    protected static final String PATHINFO_ME = "/bi/v1/me" ;

    private CosCMProperties() {
    }


    // search path of the folder holding the connections of the given tenant
    public static String getConnectionParentPath(String tenantid){
        // For tenant "t1" this gives SEARCHPATH_COSCONNECTION_ROOT + "/resourceFolder[@name='t1Connections']". An empty
        // tenant gives a path ending in "/resourceFolder[@name='Connections']".
        String parentName = tenantid + CONNECTIONSSUFFIX_CAPS;
        return SEARCHPATH_COSCONNECTION_ROOT + "/" + CMOBJTYPE_RESOURCEFOLDER + "[" + CMPREDICATE_NAME + "='" + parentName + "']";
    }
    
    // name of the folder holding the connections of the given tenant
    public static String getConnectionResourceFolderName(String tenantid){
        return tenantid + CONNECTIONSSUFFIX_CAPS;
    }
    
    
    
	/**
	 * For access key K and secret S this returns
	 * <credential><accessKey>K</accessKey><secretKey>S</secretKey></credential>, with both values
	 * appended as given; the literal tag names match the CREDENTIAL, ACCESSKEY and SECRETKEY
	 * constants.
	 */
	public static String buildCredential(String accessKey, String secret) {
		StringBuilder credential = new StringBuilder();
		credential.append(getOpenTag("credential"));
		credential.append(getOpenTag("accessKey")).append(accessKey).append(getEndTag("accessKey"));
		credential.append(getOpenTag("secretKey")).append(secret).append(getEndTag("secretKey"));
		credential.append(getEndTag("credential"));

		return credential.toString();

	}
	
    private static String getOpenTag(String tagName){
      return "<"+tagName+">";
    }
    
    private static String getEndTag(String tagName){
      return "</"+tagName+">";
    }
    
    /**
     * Returns id, endpointUrl or type for storeID, uri or objectClass, and returns any other name
     * unchanged; null is not a key in the map, so a null name comes back as null.
     */
    public static String getUIPropName(final String cmPropName) {
    	String sRet = cmPropName;
    	if (CMPROPUIMAPPING.containsKey(cmPropName)) 
    		sRet = CMPROPUIMAPPING.get(cmPropName);
    	return sRet;
    }
    
    
}
