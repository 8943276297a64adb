package com.ibm.bi.admin.account.server;

/**
 * A failure of the built-in LDAP server, with one of the error codes of Constants.
 */
public class CreateUserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public CreateUserException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public CreateUserException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
