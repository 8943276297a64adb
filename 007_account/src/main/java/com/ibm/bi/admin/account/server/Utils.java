/*
 * Resolves a configured folder. A JNDI lookup of the given name takes priority; if the name is not
 * bound, the folder is taken relative to the parent of the process's working directory.
 * AccountConfig uses this to find the LDAP schema folder.
 */
package com.ibm.bi.admin.account.server;

import java.io.File;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    private final static Logger logger=LoggerFactory.getLogger(Utils.class);


    private static final String CONTEXT_ROOT_JNDI_NAME = "account/rootFolder";

    public static File getConfigParameterAsFile(String configPara, String defaultValue){
        try {
            InitialContext context = new InitialContext();
            // Only NamingException triggers the fallback; other failures of the lookup propagate
            // to the caller.
            String contextRoot = context.lookup(configPara).toString();
            logger.debug("The path defines in adminSchemaConfig.xml is: "+contextRoot);
            return new File(contextRoot);
        } catch (NamingException ex) {
            // Fall back to a folder relative to the parent of the working directory
            File currentDir=null;
            // Example: started in /opt/app/bin with default "ldapschema", this returns
            // /opt/app/ldapschema.
            currentDir=(new File("")).getAbsoluteFile();

            File contextRoot=currentDir.getParentFile();
            logger.debug("The default relative path of is: "+contextRoot);
            return new File(contextRoot,defaultValue);
        }
    }

    public static File getContextRoot(){
        return getConfigParameterAsFile(AccountConfig.CONTEXT_ROOT_FOLDER, "");
    }
}
