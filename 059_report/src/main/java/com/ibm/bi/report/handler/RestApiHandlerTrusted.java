/*
 * Extends the REST handler by building the same bus request context as its parent and then
 * replacing the SOAP context with a TrustedReportSoapContext, which every BiBus and responder call
 * it makes then uses.
 */
package com.ibm.bi.report.handler;

import com.ibm.bi.report.utilities.BusRequestContext;
import com.ibm.bi.report.utilities.TrustedReportSoapContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Request;

public class RestApiHandlerTrusted extends RestApiHandlerBase {

	public RestApiHandlerTrusted(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Request request, String baseURL) {
		super(servletRequest, servletResponse, request, baseURL);
		soapContext = new TrustedReportSoapContext(busRequestContext);
	}
	
	public RestApiHandlerTrusted(BusRequestContext context) {
		super(context);
		soapContext = new TrustedReportSoapContext(busRequestContext);
	}
}
