package com.ibm.bi.admin.account.server;

/**
 * A user of the built-in LDAP: user name and clear password.
 */
public class UserAccount {
	private final String userName;
	private final String userPassword;

	public UserAccount(String userName, String userPassword) {
		this.userName = userName;
		this.userPassword = userPassword;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPassword() {
		return userPassword;
	}
}
