package com.ibm.bi.admin.account.model;

/**
 * A change of a built-in LDAP user's own account: a new e-mail, or a new password with the old one.
 */
public class UserUpdateEx {
	private String email;
	private String password;
	private String oldPassword;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}
}
