package com.ibm.bi.admin.account.commons;

/**
 * A failure of an LDAP operation, with a code: 1 the user does not exist, 2 an LDAP server
 * failure, 3 any other failure.
 */
public class LdapAdminException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public LdapAdminException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public LdapAdminException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
