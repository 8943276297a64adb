package com.ibm.bi.admin.account.command;

/**
 * Adds the entries of an LDIF file (as ExportUsers writes it) to the running built-in LDAP server;
 * the administrator entry of the file sets the administrator's password.
 * Arguments: host, port, administrator password, file.
 * Exit code 0 on success, else the error code of the failure.
 */
public class ImportUsers {

	public static void main(String[] args) {
		if (args.length != 4) {
			System.err.println("Usage: ImportUsers <host> <port> <admin password> <file>");
			System.exit(1);
		}
		System.exit(Commands.run(args[0], args[1], args[2], connection -> connection.importUsers(args[3])));
	}
}
