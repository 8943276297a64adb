/*
 * Relays requests to the report server through the shared HTTP clients held by RsvpManagerFactory
 * and copies the replies back to servlet responses. processRequest reads the incoming SOAP body
 * and adds headers, cookies, CAM data and tracking IDs to it, then POSTs it to /warp. getRequest
 * does the same transport work as a GET. Both transport methods wrap the reply in an HttpResponse
 * and pass it to a callback before releasing the connection, so the callback must finish reading
 * the body there. processResponse is the usual callback.
 */
package com.ibm.bi.report.rsvpmanager;

import com.ibm.bi.report.utilities.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.dom4j.DocumentException;
import org.xml.sax.SAXException;

public class RsvpClient {
	
	/**
	 * Headers are captured first; updateSoapRequest reads and closes the request's input stream,
	 * so the body is consumed only there.
	 */
	public void processRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		System.out.println("REDIRECT TO RSVP");

		final String contentType = servletRequest.getContentType();
		
		List<Header> headers = new ArrayList<Header>();
		Enumeration<String> names = servletRequest.getHeaderNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			headers.add(new BasicHeader(name, servletRequest.getHeader(name)));
		}
		String soapRequest = updateSoapRequest(headers, servletRequest);

		postRequest("/warp", soapRequest, contentType, headers, (warpResponse) -> {
			processResponse(warpResponse, servletResponse);
		});

	}

	public void postRequest(String path, String soapRequest, String contentType, List<Header> headers,
			Consumer<HttpResponse> responseHandler) throws RsvpManagerException {

		System.out.println("About to POST to .. " + path);
		PostMethod m = new PostMethod(path);
		try {
			if (headers != null) {
				for (Header h : headers) {
					// The body is re-serialised SOAP sent chunked, so the caller's original
					// Content-Length would not match it.
					if (!h.getName().equals("Content-Length")) {
						m.addRequestHeader(h.getName(), h.getValue());
					}
				}
			}

			ByteArrayRequestEntity ise = new ByteArrayRequestEntity(soapRequest.getBytes(StandardCharsets.UTF_8));
			m.setContentChunked(true);
			m.setRequestEntity(ise);

			System.out.println("Sending a post...");
			// POST uses the manager's main client, while getRequest uses the light client.
			int responseCode = RsvpManagerFactory.getInstance().getRsvpClient().executeMethod(m);
			HttpResponse response = new BasicHttpResponse(
					new BasicStatusLine(new ProtocolVersion("http", 1, 1), responseCode, m.getStatusText()));
			// The entity wraps the live response stream, which ends when the connection is
			// released in finally, so it can be read only inside the handler.
			response.setEntity(new InputStreamEntity(m.getResponseBodyAsStream()));

			for (org.apache.commons.httpclient.Header header : m.getResponseHeaders()) {
				response.setHeader(header.getName(), header.getValue());
			}

			responseHandler.accept(response);

			System.out.println("Got a response...");
		} catch (IOException e) {
			// I/O failures surface as the unchecked RsvpManagerException, and the connection is
			// still released.
			throw new RsvpManagerException(e);
		} finally {
			m.releaseConnection();
			System.out.println("method released");
		}
	}

	public void getRequest(String path, List<Header> headers, Consumer<HttpResponse> responseHandler)
			throws RsvpManagerException {

		System.out.println("About to GET from .. " + path);
		GetMethod m = new GetMethod(path);
		try {
			if (headers != null) {
				for (Header h : headers) {
					// A GET carries no body, so a forwarded Content-Length would describe nothing.
					if (!h.getName().equals("Content-Length")) {
						m.addRequestHeader(h.getName(), h.getValue());
					}
				}
			}

			System.out.println("Sending a GET...");
			int responseCode = RsvpManagerFactory.getInstance().getRsvpLightClient().executeMethod(m);
			HttpResponse response = new BasicHttpResponse(
					new BasicStatusLine(new ProtocolVersion("http", 1, 1), responseCode, m.getStatusText()));
			response.setEntity(new InputStreamEntity(m.getResponseBodyAsStream()));

			for (org.apache.commons.httpclient.Header header : m.getResponseHeaders()) {
				response.setHeader(header.getName(), header.getValue());
			}

			responseHandler.accept(response);
			System.out.println("Got a response...");
		} catch (IOException e) {
			throw new RsvpManagerException(e);
		} finally {
			m.releaseConnection();
			System.out.println("method released");
		}
	}

	private String updateSoapRequest(List<Header> headers, HttpServletRequest servletRequest) {
		try (ServletInputStream sis = servletRequest.getInputStream()) {
			RsvpSoapMasseuse masseuse = RsvpSoapMasseuse.getInstance(sis);
			masseuse.addHeaders(headers);
			masseuse.addCookies(servletRequest.getCookies());
			String camPassport = Util.getCookie(servletRequest, "cam_passport");
			String userSessionId = Util.getCookie(servletRequest, "usersessionid");
			masseuse.addCAMInfo(camPassport, userSessionId);
			String requestContextId = generateRequestContectId("Ralf");
			// The CAM passport doubles as the session context ID, so all requests of one session
			// share it.
			String sessionContextId = camPassport;

			masseuse.addTackingInfo(requestContextId, sessionContextId);

			return masseuse.getSoapXmlAsString();
		} catch (IOException | ParserConfigurationException | SAXException | XPathExpressionException
				| DocumentException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the prefix followed by a random UUID; a 4-letter prefix plus the 36-character UUID
	 * text gives a 40-character ID, distinct for each request.
	 */
	private String generateRequestContectId(String appId) {
		UUID uuid = UUID.randomUUID();
		return appId + uuid.toString();
	}

	public void processResponse(HttpResponse httpResponse, HttpServletResponse servletResponse) {
		try {
			// Any status outside 200 to 299 is sent as an error with the upstream reason phrase,
			// and no upstream headers or body are copied.
			if (200 > httpResponse.getStatusLine().getStatusCode() || httpResponse.getStatusLine().getStatusCode() > 299) {
				servletResponse.sendError(httpResponse.getStatusLine().getStatusCode(),
						httpResponse.getStatusLine().getReasonPhrase());
			} else {
				servletResponse.setStatus(httpResponse.getStatusLine().getStatusCode());
				HttpEntity httpEntity = httpResponse.getEntity();
				Header[] contenTypeHeader = httpResponse.getHeaders("Content-Type"); 
				// The content type is set here only when exactly one Content-Type header exists;
				// with none or several it is not set by this step.
				if (contenTypeHeader != null && contenTypeHeader.length == 1) {
					servletResponse.setContentType(contenTypeHeader[0].getValue());
				}
				copyHeaders(httpResponse, servletResponse);
				ServletOutputStream sos = servletResponse.getOutputStream();
				// Writing the entity drains the upstream stream into the servlet output, which
				// must happen before the caller releases the connection.
				httpEntity.writeTo(sos);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	private void copyHeaders(HttpResponse httpResponse, HttpServletResponse servletResponse) {
		// setHeader replaces earlier values, so for a header name repeated upstream only its last
		// value reaches the client.
		for (Header h : httpResponse.getAllHeaders()) {
			servletResponse.setHeader(h.getName(), h.getValue());
		}
	}

}
