package com.ibm.bi.admin.account.server;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the settings that locate the embedded ApacheDS data and schema folder.
 */
public class AccountConfig {
	
	private final static Logger logger=LoggerFactory.getLogger(AccountConfig.class);
	
    public static final String CONTEXT_ROOT_FOLDER = "account/rootFolder";

    public static final String LDAP_SCHEMA_FOLDER = "ldapschema";
    
    public static final boolean IS_START_LDAP = false;
	

    /**
     * The constructor is private as this is the static class only used by others.
     * 
     */
    private AccountConfig() {
        
    }
    
    /**
     * 
     * @return the absolute path of the ApacheDS data and schema folder, taken from the
     *         configured context root or the default relative location
     */
    static public String getPathOfApacheDSDataAndSchema() {
    	// Looks up "account/rootFolder" through JNDI. When that name is not bound, it falls back
    	// to "ldapschema" beside the parent of the working directory.
    	File contextRoot = Utils.getConfigParameterAsFile(AccountConfig.CONTEXT_ROOT_FOLDER, AccountConfig.LDAP_SCHEMA_FOLDER);
    	File schemaRoot = new File(contextRoot.toString());
    	return schemaRoot.getAbsolutePath();
    	
    }
    
    /**
     * Returns null unless installPath names an existing directory. LdapServiceProvider turns that
     * null into INVALID_SCHEMA_ROOT_PATH.
     */
    static public String getPathOfApacheDSDataAndSchema(String installPath) {
    	File schemaRoot = new File(installPath);
    	if(schemaRoot.isDirectory())
    		return schemaRoot.getAbsolutePath();
    	else
    		return null;
    }
}
