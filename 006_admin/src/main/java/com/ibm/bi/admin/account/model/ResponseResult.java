package com.ibm.bi.admin.account.model;

/**
 * The result of an LDAP account change: a status ("Success" or "failed"), and for a failure its
 * code, message and detail.
 */
public class ResponseResult {
	private String status;
	private Integer errorCode;
	private String message;
	private String detail;

	public ResponseResult(String status) {
		this.status = status;
	}

	public ResponseResult(String status, int errorCode, String message) {
		this(status);
		this.errorCode = errorCode;
		this.message = message;
	}

	public ResponseResult(String status, int errorCode, String message, String detail) {
		this(status, errorCode, message);
		this.detail = detail;
	}

	public String getStatus() {
		return status;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public String getDetail() {
		return detail;
	}
}
