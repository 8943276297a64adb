package com.ibm.bi.admin.account.command;

import com.ibm.bi.admin.account.server.ApacheDSJavaVersion;
import com.ibm.bi.admin.account.server.CreateUserException;
import com.ibm.bi.admin.account.server.LdapServiceProvider;

/**
 * Writes the users of the built-in LDAP and the administrator entry to an LDIF file.
 * Arguments: host, port, administrator password, file (from the running server); or the LDAP schema
 * and data folder and the file (from the data of a stopped server).
 * Exit code 0 on success, else the error code of the failure.
 */
public class ExportUsers {

	public static void main(String[] args) {
		if (args.length == 4) {
			System.exit(Commands.run(args[0], args[1], args[2], connection -> connection.exportUsers(args[3])));
		}
		if (args.length != 2) {
			System.err.println("Usage: ExportUsers <host> <port> <admin password> <file> | ExportUsers <ldap schema folder> <file>");
			System.exit(1);
		}
		System.exit(exportFromFolder(args[0].replace("\"", ""), args[1]));
	}

	private static int exportFromFolder(String folder, String file) {
		LdapServiceProvider provider = null;
		try {
			ApacheDSJavaVersion.prepare();
			provider = new LdapServiceProvider(folder);
			provider.exportUsers(file);
			return 0;
		} catch (CreateUserException e) {
			System.err.println(e.getMessage());
			return e.getErrorCode();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return Constants.LDAP_INTERNAL_ERROR;
		} finally {
			if (provider != null) {
				provider.stopLdap();
			}
		}
	}
}
