package com.ibm.bi.admin.account.utilities;

/**
 * The salted SHA-1 password digests of the built-in LDAP server's package (007), for the account service.
 */
public class SSHAHelper extends com.ibm.bi.admin.account.server.SSHAHelper {

	private static final SSHAHelper INSTANCE = new SSHAHelper();

	public static SSHAHelper getInstance() {
		return INSTANCE;
	}
}
