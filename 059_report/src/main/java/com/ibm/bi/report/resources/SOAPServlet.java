/*
 * Servlet for SOAP POSTs to /v1/reports/soap that prepares each request and routes it to one of
 * two backends. It first takes two flags from the incoming request: whether detailed errors may be
 * sent and whether consumer mode applies. SOAPRequestWrapper.process() then yields the request to
 * forward, or null to stop there. The shared ReportServiceConfig flag, which ReportResource's
 * localRsvp endpoint can change, decides between the internal dispatcher and a new RsvpClient.
 * IOException and ServletException become a 500 response.
 */
package com.ibm.bi.report.resources;

import com.ibm.bi.report.rsvpmanager.RsvpClient;
import com.ibm.bi.report.utilities.ReportServiceConfig;
import com.ibm.bi.report.utilities.SOAPRequestWrapper;
import com.ibm.bi.report.utilities.UserCapabilities;
import com.ibm.bi.report.utilities.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/v1/reports/soap")
public class SOAPServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doPost(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
		UserCapabilities userCapabilities = new UserCapabilities(request);
		// canReceiveDetailedErrors() becomes the wrapper's forReportService argument.
		boolean forReportService = userCapabilities.canReceiveDetailedErrors();
		boolean consumerMode = Util.useRsConsumerMode(request);

		try {
			SOAPRequestWrapper requestWrapper = new SOAPRequestWrapper(request, response, consumerMode, forReportService);
			HttpServletRequest wrappedRequest = requestWrapper.process();
			// A null result means the wrapper chose not to forward; nothing more is written here.
			if (wrappedRequest != null) {
				if (ReportServiceConfig.getInstance().getUseDispatcher()) {
					forwardToDispatcher(request.getServletContext(), wrappedRequest, response);
				}
				else {
					forwardToRsvp(wrappedRequest, response);
				}
			}
		}
		catch (IOException | ServletException e) {
			// MalformedURLException from forwardToDispatcher is an IOException, so a bad
			// dispatcher URL also ends here as a 500.
			sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	private void sendError(HttpServletResponse response, int code, String message) {
		try {
			// The message goes out only when Util.containsString accepts it; otherwise the
			// container's default text for the code is used.
			if (Util.containsString(message)) {
				response.sendError(code, message);
			} else {
				response.sendError(code);
			}
		} catch (IOException ioEx2) {
			// ignore
		}
	}

	private void forwardToRsvp(HttpServletRequest request, HttpServletResponse response) {
		// A new RsvpClient is created for each request.
		new RsvpClient().processRequest(request, response);
	}

	private void forwardToDispatcher(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) throws MalformedURLException, ServletException, IOException {
	    URL url = new URL(ReportServiceConfig.getInstance().getInternalDispatcher());
	    // Split the dispatcher URL path into its web context and the path inside that context
	    String path = url.getPath();
	    // The path must have at least two segments. For example, "/ctx/servlet/dispatch" splits
	    // into the context "/ctx" and the dispatcher path "/servlet/dispatch". A single-segment
	    // path makes indexOf return -1, so substring throws StringIndexOutOfBoundsException, which
	    // the catch in doPost does not handle.
	    String contextPath = path.substring(0, path.indexOf('/', 1));
	    String dispatcherPath = path.substring(contextPath.length());

	    // The forward crosses into another web application through getContext, carrying the
	    // wrapped request but the original response.
	    servletContext.getContext(contextPath).getRequestDispatcher(dispatcherPath).forward(request, response);
	}
}
