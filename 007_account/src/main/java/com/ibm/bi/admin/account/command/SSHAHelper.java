package com.ibm.bi.admin.account.command;

/**
 * The salted SHA-1 digests of the server package, for the commands.
 */
public class SSHAHelper extends com.ibm.bi.admin.account.server.SSHAHelper {

	private static final SSHAHelper INSTANCE = new SSHAHelper();

	public static SSHAHelper getInstance() {
		return INSTANCE;
	}
}
