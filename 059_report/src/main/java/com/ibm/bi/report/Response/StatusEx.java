/*
 * Defines the HTTP 408 Request Timeout status code as a plain int constant.
 */
package com.ibm.bi.report.Response;

public class StatusEx {

	public final static int REQUEST_TIMEOUT = 408;

}
