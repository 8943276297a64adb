/*
 * Serves a cached report output by forwarding the caller's request to the report server's warp
 * endpoint as a GET and streaming the reply back. processRequest copies every incoming header and
 * builds the target path from the cam_passport cookie and the decoded file name. It then hands
 * both to RsvpClient.getRequest, whose callback copies status, headers and body through
 * RsvpClient.processResponse. The request and response given to the constructor are held
 * throughout, so an instance serves one servlet exchange.
 */
package com.ibm.bi.report.rsvpmanager;

import com.norbevia.ccl4j.bibus.CAMCookieFactory;
import com.ibm.bi.report.utilities.Util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class ReportCache {
	private final HttpServletRequest httpServletRequest;
	private final HttpServletResponse httpServletResponse;

	public ReportCache(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		this.httpServletRequest = httpServletRequest;
		this.httpServletResponse = httpServletResponse;
	}

	/**
	 * fValue is the base 64 web file name and partName may be null; kValue and sValue only reach
	 * validate.
	 */
	public void processRequest(String fValue, String kValue, String sValue, String partName) {
		validate(fValue, kValue, sValue);
		List<Header> headers = new ArrayList<Header>();
		Enumeration<String> names = httpServletRequest.getHeaderNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// Headers, cookies included, are forwarded unchanged; RsvpClient later drops
			// Content-Length.
			headers.add(new BasicHeader(name, httpServletRequest.getHeader(name)));
		}
		String url = getRedirectUrl(fValue, partName);
		RsvpClient client = new RsvpClient();
		client.getRequest(url, headers, (httpResponse) -> {
			client.processResponse(httpResponse, httpServletResponse);
		});
	}

	private void validate(String web64EncodedFilename, String tenant, String task) {
		// TODO validation and A&A.
	}

	/**
	 * Produces a URL of the form /warp?b_action=rc&p=passportId&f=filename
	 * 
	 * @param web64EncodedFilename
	 *            Base 64 encoded web filename.
	 * @param partName
	 *            Optional part in the web filename.
	 * @return the redirect URL.
	 */
	private String getRedirectUrl(String web64EncodedFilename, String partName) {
		// A missing passport ID means no usable CAM session, so the request is refused with 401
		// before any URL is built.
		final String camPassport = Util.getCookie(httpServletRequest, "cam_passport");
		final String camPassportId = CAMCookieFactory.createCAMCookie(camPassport).getPassportID();

		if (camPassportId == null)
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);

		StringBuilder queryString = new StringBuilder("/warp?b_action=rc");

		final String charset = StandardCharsets.UTF_8.name();
		try {
			queryString.append("&p=");
			queryString.append(URLEncoderDecoder.encode(camPassportId, charset));
			queryString.append("&f=");
			queryString.append(URLEncoderDecoder.encode(getFilename(web64EncodedFilename), charset));
			// For example, passport abc, file a.pdf and part p1 give
			// /warp?b_action=rc&p=abc&f=a.pdf&part=p1 after encoding; a null part leaves out the
			// part parameter.
			if (partName != null) {
				queryString.append("&part=");
				queryString.append(URLEncoderDecoder.encode(partName, charset));
			}
		} catch (UnsupportedEncodingException e) {
			throw new WebApplicationException(e);
		}
		return queryString.toString();
	}

	private String getFilename(String web64EncodedFilename) {
		return new String(base64.decode(1, web64EncodedFilename), StandardCharsets.UTF_8);
	}

}
