package com.ibm.bi.report.rsvpmanager;

/**
 * Unchecked, so it can pass through callbacks; statusCode stays 0 when it only wraps a cause.
 */
public class RsvpManagerException extends RuntimeException {

	private static final long serialVersionUID = -8528164546643847932L;
	private int statusCode = 0;

	public RsvpManagerException(Throwable e) {
		super(e);
	}
	
	public RsvpManagerException(int statusCode, String reason) {
		super(reason);
		this.statusCode = statusCode;
	}


}
