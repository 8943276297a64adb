package com.ibm.bi.admin.account.model;

/**
 * The user name and password of a bind credential.
 */
public class UserCredential {
	private String userName;
	private String password;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
