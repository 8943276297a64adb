package com.ibm.bi.admin.account.command;

/**
 * Creates a user in the running built-in LDAP server and makes the user's password the LDAP
 * administrator's password.
 * Arguments: host, port, administrator password, user name, password.
 * Exit code 0 on success, else the error code of the failure.
 */
public class CreateApacheDSAdmin {

	public static void main(String[] args) {
		if (args.length != 5) {
			System.err.println("Usage: CreateApacheDSAdmin <host> <port> <admin password> <user name> <password>");
			System.exit(1);
		}
		System.exit(Commands.run(args[0], args[1], args[2], connection -> connection.createUserAccount(args[3], args[4])));
	}
}
