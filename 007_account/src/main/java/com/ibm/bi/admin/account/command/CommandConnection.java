/*
 * Wraps one LDAP network connection for account administration. A caller builds it with a host and
 * port, calls connect to bind as the directory administrator, then creates users, changes the
 * admin password or server port, or exports and imports user entries as LDIF, and finally calls
 * close. Every operation shares the single connection field, so connect must succeed before any
 * other call. Most directory failures are rethrown as CommandException carrying a numeric code
 * from Constants.
 */
package com.ibm.bi.admin.account.command;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Modification;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.ldif.LdifEntry;
import org.apache.directory.api.ldap.model.ldif.LdifReader;
import org.apache.directory.api.ldap.model.ldif.LdifUtils;
import org.apache.directory.api.ldap.model.message.AddRequest;
import org.apache.directory.api.ldap.model.message.AddRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.message.controls.ManageDsaITImpl;
import org.apache.directory.api.ldap.model.name.Rdn;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandConnection {
	private static final Logger     logger = LoggerFactory.getLogger(CommandConnection.class);
	/**
	 * Bind DN used by connect; also the entry whose password updateAdminPassword replaces, and the
	 * only entry that import modifies instead of adding.
	 */
	private static final String 	DIRADMIN = "uid=admin,ou=system";
	
	private LdapConnection 			connection = null;
	
	public CommandConnection(String host, int port) {
		// Only the connection object is created here; the bind happens in connect.
		connection = new LdapNetworkConnection(host, port);
	}
	
	/**
	 * Binds as DIRADMIN. A bind that completes but leaves the connection unauthenticated is
	 * reported with code 1, while any LdapException from the bind maps to LDAP_INTERNAL_ERROR.
	 */
	public void connect(String password) throws CommandException {
		try {
			 //bind the connection
			 connection.bind(DIRADMIN, password);
			 connection.isAuthenticated();
			 if (!connection.isAuthenticated())
			 {
				 throw new CommandException(1, "authentication failed");
			 }
		 } catch (LdapException e) {
			throw new CommandException(Constants.LDAP_INTERNAL_ERROR, "LDAP BIND failed", e);
		}
	}
	public void close() throws IOException{
		if (connection != null) {
			connection.close();
		}
	}
	//Create user
	public void createUserAccount(String userName, String password) throws CommandException
	{
		try
		{
			// Escaping keeps a comma or plus sign in the name from splitting the RDN; for example,
			// user a,b becomes uid=a\,b under the users org unit.
			String userDN = Constants.USER_ID_ATTRIBUTE + "=" + Rdn.escapeValue(userName) + "," + Constants.COGNOSOUUSERS;
			// isExist returns false when lookup throws, so a failed lookup lets creation go ahead
			// and the add then reports any error.
			if( true == isExist(userDN) )
			{
				logger.info("Cannot create user account.");
				throw new CommandException(Constants.CONFLICT_USER, "User already exists.");
			}
			else
			{
				// If the org unit ou=norbevia,dc=ibm,dc=com is missing, add this org unit
				addRootOrgUnit();
	
				// Add user in the ou=norbevia,dc=ibm,dc=com org unit
				createLdapUser(userName, password);
				
				// Update Admin password
				updateAdminPassword(password);
			}
		}
		catch(CommandException ex)
		{
			// Rethrown unchanged so the generic catch below does not rewrap a conflict as an
			// internal error.
			throw ex;
		}
		catch(Exception ex)
		{
			logger.info("Cannot create user account.");
			throw new CommandException(Constants.LDAP_INTERNAL_ERROR, "Cannot create user account", ex);
		}
	}
	
	/**
	 * Creates the users org unit when lookup finds nothing. Any exception, including one from the
	 * add, is only logged at debug level, so callers carry on and a missing parent shows up later
	 * as a failed user add.
	 */
	private void addRootOrgUnit()
	{
		// If the org unit ou=norbevia,dc=ibm,dc=com is missing, add this org unit
		try{
			Entry entry = connection.lookup(Constants.COGNOSOUUSERS);
			if( entry == null)
			{
				connection.add( 
					    new DefaultEntry( Constants.COGNOSOUUSERS,
					        "ObjectClass: top",
					        "ObjectClass: organizationalUnit",
					        "ObjectClass: extensibleObject" ) );
			}
		}catch(Exception exp){
			logger.debug(exp.getMessage(), exp);
		}
	}
	
	private void createLdapUser(String userName, String password)
	{
		try{
			//Create a new Entry that will be filled with the instance
			Entry entry = new DefaultEntry(Constants.USER_ID_ATTRIBUTE + "=" + Rdn.escapeValue(userName) + "," + Constants.COGNOSOUUSERS);
			// The password is stored as a digest from SSHAHelper, and the admin password is hashed
			// the same way.
			String hashedPwd = SSHAHelper.getInstance().createDigest(password);
			//Add attributes to it
			entry.add( Constants.USER_PASSWORD_ATTRIBUTE, hashedPwd );
			entry.add( Constants.USER_COMMON_NAME_ATTRIBUTE, userName );
			entry.add( Constants.USER_SHORT_NAME_ATTRIBUTE, userName );
			entry.add( Constants.USER_GIVENNAME_ATTRIBUTE, userName );
			// objectClass receives four values. inetOrgPerson needs cn and sn, which are filled
			// with the user name above.
			entry.add( Constants.OBJECTCLASS, Constants.OBJECTCLASS_Top);
			entry.add( Constants.OBJECTCLASS, Constants.OBJECTCLASS_inetOrgPerson);
			entry.add( Constants.OBJECTCLASS, Constants.OBJECTCLASS_person);
			entry.add( Constants.OBJECTCLASS, Constants.OBJECTCLASS_organizationalPerson);
	      
			//Add the new Entry to the server
			connection.add(entry);
		} catch (LdapException e) {
			logger.debug( e.getMessage(), e );
			throw new CommandException(Constants.LDAP_INTERNAL_ERROR, "LDAP ADD error.", e);
		}
	}
	//update
	public void updatePort(String port)
	{
		try
		{
			// Replaces the LDAP listener port in the server's configuration partition. The value
			// is sent as a string with no range check here.
			Modification replaceGn = new DefaultModification( ModificationOperation.REPLACE_ATTRIBUTE, "ads-systemport", port );
			connection.modify("ads-transportId=ldap,ou=transports,ads-serverId=ldapServer,ou=servers,ads-directoryServiceId=default,ou=config" , replaceGn);
		} catch (LdapException e) {
				logger.debug( e.getMessage(), e );
				throw new CommandException(Constants.LDAP_INTERNAL_ERROR, "LDAP MODIFY error.", e);
		}
	}
	public void updateAdminPassword(String newPassword)
	{
		try
		{
			String hashedPwd = SSHAHelper.getInstance().createDigest(newPassword);
			Modification replacePassword = new DefaultModification( ModificationOperation.REPLACE_ATTRIBUTE, Constants.USER_PASSWORD_ATTRIBUTE, hashedPwd );
			// REPLACE_ATTRIBUTE drops every existing userPassword value of the admin entry for the
			// single new digest. Because createUserAccount calls this right after adding the user,
			// the new user and the admin end up with the same password.
			connection.modify(DIRADMIN, replacePassword);
		} catch (Exception e) {
				logger.debug( e.getMessage(), e );
				throw new CommandException(Constants.LDAP_INTERNAL_ERROR, "LDAP MODIFY error.", e);
		}
	}
	
	/**
	 * Depth-first walk that appends the entry as LDIF and then searches its direct children (one
	 * level) with user and operational attributes, recursing into each. Parents therefore always
	 * come before their children, which is the order importUsers needs to add them.
	 */
	private void findEntry(LdapConnection connection, Entry entry, StringBuilder sb) throws Exception{
		sb.append( LdifUtils.convertToLdif(entry) );
		sb.append( "\n" );
		EntryCursor cursor = connection.search( entry.getDn(), "(ObjectClass=*)", SearchScope.ONELEVEL, "*", "+" );

		while ( cursor.next() )
		{
			findEntry( connection, cursor.get(), sb );
		}
	}
	
	//Export the users
	public void exportUsers(String path)
	{
		try (FileWriter out = new FileWriter(path)) {

			// A missing users org unit is skipped, so the file may hold only the admin entry.
			Entry entry = connection.lookup(Constants.COGNOSOUUSERS, "+");
			StringBuilder sb = new StringBuilder();
			if(entry != null)
			{
				findEntry(connection, entry,  sb);
			}
			
			//get the 'uid=admin,ou=system' entry
			entry = connection.lookup( DIRADMIN, "*" );
			if(entry != null)
			{
				findEntry(connection, entry,  sb);
			}
		   		
	    	// The whole LDIF is built in memory and written in one call.
	    	out.write(sb.toString());
			
	    	out.flush();
			out.close();
		} catch (Exception e) {
			throw new CommandException(Constants.LDAP_INTERNAL_ERROR, "LDAP SEARCH error.", e);
		}
	}
	//Import the users
	public void importUsers(String path)
	{
		// If the org unit ou=norbevia,dc=ibm,dc=com is missing, add this org unit
		addRootOrgUnit();
		
		LdifReader entries;
		// Entries are applied in file order, so each child must follow its parent, as exportUsers
		// writes them.
		try (InputStream is = new FileInputStream(path)) {
			entries = new LdifReader(is);
			
			for ( LdifEntry ldifEntry : entries )
			{
				Entry entry = ldifEntry.getEntry();
				// The admin entry already exists, so only its userPassword is copied over with a
				// replace, and its other attributes in the file are ignored.
				if(DIRADMIN.equals(entry.getDn().getName()))
				{
					Modification replacePassword = new DefaultModification( ModificationOperation.REPLACE_ATTRIBUTE, entry.get(Constants.USER_PASSWORD_ATTRIBUTE));
					connection.modify(DIRADMIN, replacePassword);
				}
				else
				{
					AddRequest addRequest = new AddRequestImpl();
					addRequest.setEntry( entry );            
					// The ManageDsaIT control makes the server add referral entries as ordinary
					// objects instead of following them.
					addRequest.addControl( new ManageDsaITImpl() );
					connection.add( addRequest );
				}
			}
			entries.close();
		} catch (Exception e) {
			throw new CommandException(Constants.LDAP_INTERNAL_ERROR, "LDAP IMPORT error.", e);
		}
	}
	
	/**
	 * Returns true only when lookup yields an entry. Any exception is logged and counted as the
	 * entry not existing.
	 */
	private boolean isExist(String dn){
		logger.debug("isExist entered with dn : " + dn);
		boolean isExist = false;
		try {
			isExist = connection.lookup(dn)!=null;
		} catch (Exception e) {
			logger.error("check whether entry exists : ", e);
		}
		return isExist;
	}	
}
