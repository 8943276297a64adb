/*
 * Format string for BI call errors: URL first, then message.
 */
package com.ibm.bi.predict.thirdparty;

public class ExceptionMessages {	
	
	public static final String ERROR_CALLING_BI_SERVICE = "Error calling bi service. URL: %s, Message: %s";
	
	private ExceptionMessages() {}
}
