package com.ibm.bi.admin.account.command;

/**
 * A failure of a command against the LDAP server, with one of the error codes of Constants (or 1
 * for a failed authentication).
 */
public class CommandException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public CommandException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public CommandException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
