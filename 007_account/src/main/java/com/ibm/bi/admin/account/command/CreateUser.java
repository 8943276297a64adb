package com.ibm.bi.admin.account.command;

import com.ibm.bi.admin.account.server.ApacheDSJavaVersion;
import com.ibm.bi.admin.account.server.CreateUserException;
import com.ibm.bi.admin.account.server.LdapServiceProvider;

/**
 * Creates a user in the built-in LDAP data of an installation, with the server stopped, and makes
 * the user's password the LDAP administrator's password.
 * Arguments: the LDAP schema and data folder (quotes around it are removed), user name, password.
 * Exit code 0 on success, else the error code of the failure.
 */
public class CreateUser {

	public static void main(String[] args) {
		if (args.length != 3) {
			System.err.println("Usage: CreateUser <ldap schema folder> <user name> <password>");
			System.exit(1);
		}
		String folder = args[0].replace("\"", "");
		LdapServiceProvider provider = null;
		int exitCode = 0;
		try {
			ApacheDSJavaVersion.prepare();
			provider = new LdapServiceProvider(folder);
			provider.createUserAccount(args[1], args[2]);
			System.out.println("Created user " + args[1]);
		} catch (CreateUserException e) {
			System.err.println(e.getMessage() + (e.getCause() != null ? ": " + e.getCause().getMessage() : ""));
			exitCode = e.getErrorCode();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			exitCode = Constants.LDAP_INTERNAL_ERROR;
		} finally {
			if (provider != null) {
				provider.stopLdap();
			}
		}
		System.exit(exitCode);
	}
}
