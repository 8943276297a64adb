/*
 * Wraps an embedded ApacheDS directory for creating, checking and exporting user accounts. The
 * constructor resolves the install path, builds an LdapManageService on it and initializes it, so
 * later methods can use the directory in-process without a network listener. startUpLdap can then
 * open a TCP port, and stopLdap shuts everything down. createUserAccount checks for a duplicate DN
 * with isExist, adds the entry through createLdapUser, then calls updateAdminPassword. exportUsers
 * and listAllUser search for person entries one level below the user container.
 */
package com.ibm.bi.admin.account.server;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.directory.server.core.entry.ClonedServerEntry;
import org.apache.directory.server.core.filtering.EntryFilteringCursor;
import org.apache.directory.shared.ldap.entry.DefaultServerAttribute;
import org.apache.directory.shared.ldap.entry.EntryAttribute;
import org.apache.directory.shared.ldap.entry.Modification;
import org.apache.directory.shared.ldap.entry.ModificationOperation;
import org.apache.directory.shared.ldap.entry.ServerEntry;
import org.apache.directory.shared.ldap.entry.ServerModification;
import org.apache.directory.shared.ldap.entry.Value;
import org.apache.directory.shared.ldap.filter.FilterParser;
import org.apache.directory.shared.ldap.filter.SearchScope;
import org.apache.directory.shared.ldap.ldif.LdifUtils;
import org.apache.directory.shared.ldap.message.AliasDerefMode;
import org.apache.directory.shared.ldap.name.DN;
import org.apache.directory.shared.ldap.schema.AttributeType;
import org.apache.directory.shared.ldap.schema.registries.Registries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapServiceProvider {
	private final static Logger logger=LoggerFactory.getLogger(LdapServiceProvider.class);
	
	/**
	 * Created and initialized in init; every other method reaches the directory service and schema
	 * manager through it.
	 */
	private LdapManageService ldapManageService = null;
	
	public LdapServiceProvider(String installRootPath) throws Exception {
		init(installRootPath);
	}
	
	private void init(String installRootPath) throws Exception {
		// The install path must name an existing directory; otherwise this is null and
		// construction fails with INVALID_SCHEMA_ROOT_PATH before any directory work starts.
		String pathToSchema = AccountConfig.getPathOfApacheDSDataAndSchema(installRootPath);
		if (pathToSchema==null) 
			throw new CreateUserException(Constants.INVALID_SCHEMA_ROOT_PATH, 
					"Cannot figure out the path to LDAP schema, inputted install path is : " + installRootPath);
		logger.debug("pathToSchema :" + pathToSchema);
		ldapManageService = LdapManageService.getDefaultLdapManageService(pathToSchema);
		// Loads the schema from the folder's schema subfolder, creates the partitions and starts
		// the directory service, so the provider works even if startUpLdap is never called.
		ldapManageService.init();
	}
	
	/**
	 * A failure to start, such as a port already in use, is logged and swallowed, so callers
	 * cannot tell from this call whether the server is listening.
	 */
	public synchronized void startUpLdap(int serverPort) {
		try {
			ldapManageService.startServer(serverPort);
			logger.info("Successfully started local LDAP server.");
		} catch(Exception e) {
			logger.error("Error starting local LDAP server.", e);
		}
	}

	/**
	 * stopServer shuts down the directory service before stopping the network server; an exception
	 * from either is logged here and not thrown.
	 */
	public void stopLdap() {
		try {
		    if (ldapManageService != null)
		        ldapManageService.stopServer();
		} catch(Exception e) {
			logger.error("Error stopping local LDAP server.", e);
		}
	}
	/**
	 * Builds the DN from the user name, so "alice" becomes "uid=alice,ou=norbevia,dc=ibm,dc=com".
	 * The same password also becomes the admin password.
	 */
	public void createUserAccount(String userName, String password) 
	        throws CreateUserException {
		// A CreateUserException, including the conflict exception, reaches callers unwrapped;
		// other failures are reported as LDAP_INTERNAL_ERROR.
		try{
			UserAccount user = new UserAccount(userName, password);
			// Example: user name "alice" gives "uid=alice,ou=cognos,dc=ibm,dc=com"; the name is
			// inserted as given.
			String userDN = Constants.USER_ID_ATTRIBUTE + "=" + user.getUserName() + "," + Constants.COGNOSOUDN;
			// isExist also returns false when the lookup itself fails, so a failed check falls
			// through to the add, which then reports its own error.
			if(isExist(userDN)) {
				logger.info("Cannot create user account.");
				throw new CreateUserException(Constants.CONFLICT_USER, "User already exists.");
			}
			
			// The admin password is replaced only after the user entry is stored. If the replace
			// fails, the new entry stays in the directory and the caller gets LDAP_INTERNAL_ERROR.
			createLdapUser(user);
            // Set the password for admin
			updateAdminPassword(user.getUserPassword());
		} catch(CreateUserException e) {
			logger.info("Cannot create user account.");
			throw e;
		} catch(Exception e) {
			logger.info("Cannot create user account.");
			throw new CreateUserException(Constants.LDAP_INTERNAL_ERROR, "Cannot create user account", e);
		}
	}
	
	/**
	 * Builds the same DN as createUserAccount, and sets cn, sn and givenName all to the user name.
	 */
	private void createLdapUser(UserAccount user) {
		try {
		    String userDN = Constants.USER_ID_ATTRIBUTE + "=" + user.getUserName() + "," + Constants.COGNOSOUDN;
	  	    DN dn = new DN(userDN);
		    
		    // Get the registered attributes
		    Registries registeries=ldapManageService.getSchemaManager().getRegistries();
		    ServerEntry entry = ldapManageService.getDirectoryService().newEntry(dn);
			
			// Add the userpassword attribute
		    AttributeType attrType = registeries.getAttributeTypeRegistry().lookup(Constants.USER_PASSWORD_ATTRIBUTE);
			// userPassword is added with its schema AttributeType and the digest string's bytes in
			// the platform default charset.
			String hashedPwd = SSHAHelper.getInstance().createDigest(user.getUserPassword());
			entry.add(Constants.USER_PASSWORD_ATTRIBUTE, attrType, hashedPwd.getBytes());
			
			// Add the common name
			entry.add(Constants.USER_COMMON_NAME_ATTRIBUTE, user.getUserName());
			
			// Add the short name
			entry.add(Constants.USER_SHORT_NAME_ATTRIBUTE, user.getUserName());
			
			//Add the given name
			entry.add(Constants.USER_GIVENNAME_ATTRIBUTE, user.getUserName());
			
		    //Add the custom modifiable flag
		    entry.add(Constants.USER_ACCOUNT_CUSTOM_MODIFIABLE, "true");
		    //Add the object class
			entry.add(Constants.OBJECTCLASS,Constants.OBJECTCLASS_Top);
		    entry.add(Constants.OBJECTCLASS,Constants.OBJECTCLASS_inetOrgPerson);
			entry.add(Constants.OBJECTCLASS,Constants.OBJECTCLASS_person);
			entry.add(Constants.OBJECTCLASS,Constants.OBJECTCLASS_organizationalPerson);
		    // This class must exist in the loaded schema for the add to succeed. exportUsers
		    // strips it again, along with norbeviaAccountModifiable.
		    entry.add(Constants.OBJECTCLASS, Constants.OBJECTCLASS_norbeviaAccountCustomClass);
			// Store the entry
			ldapManageService.getDirectoryService().getAdminSession().add(entry);
		} catch(Exception e) {
		    logger.error("LDAP ADD error.", e);
		    // This is thrown without a throws clause, so CreateUserException is unchecked;
		    // createUserAccount passes it on unwrapped.
		    throw new CreateUserException(Constants.LDAP_INTERNAL_ERROR, "LDAP ADD error.", e);
		}
	}
	
	public void updateAdminPassword(String newPassword) {
		final String userDN = "uid=admin,ou=system";
		try {
			DN dn = new DN(userDN);
			
			List<Modification> modifications = new ArrayList<Modification>();
			Registries registeries=ldapManageService.getSchemaManager().getRegistries();
			AttributeType attrType = registeries.getAttributeTypeRegistry().lookup(Constants.USER_PASSWORD_ATTRIBUTE);
			
			Modification modification;
			// REPLACE_ATTRIBUTE drops every existing userPassword value of the admin entry and
			// leaves only the new digest.
			ModificationOperation option = ModificationOperation.REPLACE_ATTRIBUTE;
			modification = new ServerModification();
			
			String hashedPwd = SSHAHelper.getInstance().createDigest(newPassword);
			EntryAttribute entryAttr=new DefaultServerAttribute(attrType, hashedPwd.getBytes());
			modification.setAttribute(entryAttr);
			
			modification.setOperation(option);
			
			modifications.add(modification);
			ldapManageService.getDirectoryService().getAdminSession().modify(dn, modifications);
		} catch(Exception e) {
		    logger.error("Error updating admin password for LDAP.", e);
		    throw new CreateUserException(Constants.LDAP_INTERNAL_ERROR, "LDAP ADD error.", e);
		}
	}
	
	@SuppressWarnings("resource")
    public List<UserAccount> exportUsers(String path) throws CreateUserException {
	    EntryFilteringCursor cursor = null;
	    FileWriter out = null;
	    try {
	        // Export all users
	        out = new FileWriter(path);
	        
	        // ONELEVEL with (objectClass=person) returns only direct children of the container
	        // that carry the person class, which entries from createLdapUser do.
	        cursor = ldapManageService.getDirectoryService().getAdminSession().search(new DN(Constants.COGNOSOUDN), SearchScope.ONELEVEL, 
	                FilterParser.parse("(objectClass=person)"), AliasDerefMode.NEVER_DEREF_ALIASES, null);
	        List<UserAccount> users=new ArrayList<UserAccount>();
	        
	        Iterator<?> itCursor = cursor.iterator();
	        while(itCursor.hasNext()) {
	            ClonedServerEntry entry=(ClonedServerEntry)itCursor.next();
	            // The flag attribute and the custom object class are removed only from the search
	            // result before it is written; no modify is issued, so the stored entries keep
	            // them.
	            entry.removeAttributes(Constants.USER_ACCOUNT_CUSTOM_MODIFIABLE);
	            // Remove internal objectclass before exporting
                EntryAttribute attr = entry.get(Constants.OBJECTCLASS);
	            attr.remove(Constants.OBJECTCLASS_norbeviaAccountCustomClass);
	            entry.put(attr);
	            
	            out.write(LdifUtils.convertEntryToLdif(entry));
	            out.write("\n");
	        }
	        // Export also admin password

	        ClonedServerEntry entry=ldapManageService.getDirectoryService().getAdminSession().lookup(new DN("uid=admin, ou=system"));
	        // The admin entry is written only when the lookup returns it, and it goes out with its
	        // stored attributes, including the password digest.
	        if(entry!=null) {
	            out.write(LdifUtils.convertEntryToLdif(entry));
	            out.write("\n");
	        }
	        
	        out.flush();
	        out.close();
	        return users;
	    } catch(Exception e) {
	        logger.error(e.getMessage(), e);	
	        // Any failure, including a file that cannot be opened, becomes LDAP_INTERNAL_ERROR;
	        // whatever was already written stays at path.
	        throw new CreateUserException(Constants.LDAP_INTERNAL_ERROR, "LDAP exportUsers failed.", e);
	    } finally {
	        closeCursor(cursor);
	        if (out != null) {
	            try {
	                out.close();
	            } catch(Exception e) {
	                logger.debug(e.getMessage(), e);
	            }
	        }
	    }
	}
	
	/**
	 * Prints each matching user's uid to standard output with a running number, for example
	 * "Existing user 1 : alice". Returns null when the search fails.
	 */
	public List<UserAccount> listAllUser(){
		EntryFilteringCursor cursor = null;
		try {
			cursor = ldapManageService.getDirectoryService().getAdminSession().search(new DN(Constants.COGNOSOUDN), SearchScope.ONELEVEL, 
					FilterParser.parse("(objectClass=person)"), AliasDerefMode.NEVER_DEREF_ALIASES, null);
			List<UserAccount> users =  new ArrayList<UserAccount>();
			int i=0;
			Iterator<?> itCursor = cursor.iterator();
			while(itCursor.hasNext()) {
				ClonedServerEntry entry=(ClonedServerEntry)itCursor.next();
				Iterator<EntryAttribute> itEntryAttribute = entry.iterator();
				while(itEntryAttribute.hasNext()) {
					EntryAttribute attribute = itEntryAttribute.next();
					Iterator<Value<?>> it = attribute.iterator();
					// The name match is case-sensitive, and only the attribute's first value is
					// printed.
					if("uid".equals(attribute.getUpId())) {
				        System.out.println("Existing user " + (++i) + " : " + it.next().getString());
					}
				}
			}
	        return users;
		} catch(Exception e) {
			logger.debug(e.getMessage(), e);
			return null;
		} finally {
			closeCursor(cursor);
		}

	}

	/**
	 * Used by both searches so the cursor is closed on success and on failure. Close errors are
	 * logged at debug and never replace the caller's result or exception.
	 */
	private static void closeCursor(EntryFilteringCursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch(Exception e) {
				logger.debug(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Returns false both when the entry is absent and when the DN does not parse or the lookup
	 * throws; in the last two cases the exception is logged as an error.
	 */
	public boolean isExist(String dn) {
	    boolean isExist=false;
	    logger.debug("isExist entered with dn : " + dn);
	    try {
	        DN entryDn=new DN(dn);
	        isExist = ldapManageService.getDirectoryService().getAdminSession().exists(entryDn); 
	    } catch (Exception e) {
	        logger.error("check whether entry exists : ", e);
	    }
	    return isExist;
	}

}
