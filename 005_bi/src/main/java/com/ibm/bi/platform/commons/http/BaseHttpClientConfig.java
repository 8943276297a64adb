package com.ibm.bi.platform.commons.http;

import com.ibm.bi.logging.glug.support.LoggingConstants;
import com.ibm.bi.platform.commons.http.util.HttpUtils;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The request headers and cookies an HTTP client sends on behalf of a caller. Built from the
 * caller's request, it carries the caller's cookies (its session), its credential and XSRF headers,
 * and the logging transaction of the current request.
 */
public class BaseHttpClientConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(BaseHttpClientConfig.class);

	public static final String PASSPORT_COOKIE = "cam_passport";

	/**
	 * The caller's headers that prePopulateRequestHeaders passes on.
	 */
	static final String[] FORWARDED_HEADERS = { "Authorization", "X-XSRF-TOKEN", "Accept-Language" };

	private final HeaderGroup requestHeaders = new HeaderGroup();
	private List<HttpCookie> cookies = new ArrayList<>();
	private String requestHost;

	/**
	 * Takes the cookies of the caller's request, and the host name it was sent to.
	 */
	protected void initCookies(HttpServletRequest request) {
		requestHost = request.getServerName();
		Cookie[] requestCookies = request.getCookies();
		if (requestCookies != null) {
			for (Cookie cookie : requestCookies) {
				try {
					setCookie(new HttpCookie(cookie.getName(), cookie.getValue()));
				} catch (IllegalArgumentException e) {
					// a name HttpCookie reserves (e.g. "Port"): not passed on
					LOGGER.debug("cookie {} not passed on: {}", cookie.getName(), e.getMessage());
				}
			}
		}
	}

	/**
	 * Takes the caller's credential (Authorization), XSRF and language headers.
	 */
	protected void prePopulateRequestHeaders(HttpServletRequest request) {
		for (String name : FORWARDED_HEADERS) {
			String value = request.getHeader(name);
			if (value != null) {
				setRequestHeader(name, value);
			}
		}
	}

	/**
	 * Passes the logging transaction of the current request (its ids in the MDC) on as the
	 * transaction cookie, so the next service continues the same chain. Without a current
	 * transaction nothing is set.
	 */
	protected void setTransactionCookie() {
		String currentId = MDC.get(LoggingConstants.CURRENTID);
		if (currentId != null) {
			String value = LoggingConstants.ROOTID + "=" + MDC.get(LoggingConstants.ROOTID) + ", "
					+ LoggingConstants.PARENTID + "=" + MDC.get(LoggingConstants.PARENTID) + ", "
					+ LoggingConstants.CURRENTID + "=" + currentId;
			setCookie(new HttpCookie(LoggingConstants.TRANSACTIONCOOKIENAME, HttpUtils.urlEncode(value)));
		}
	}

	/**
	 * Sets a request header, replacing any of the same name; a null value removes it.
	 */
	public void setRequestHeader(String name, String value) {
		for (Header header : requestHeaders.getHeaders(name)) {
			requestHeaders.removeHeader(header);
		}
		if (value != null) {
			requestHeaders.addHeader(new BasicHeader(name, value));
		}
	}

	/**
	 * @return the request headers, with a Cookie header for the cookies if there are any
	 */
	public Header[] getRequestHeaders() {
		HeaderGroup all = requestHeaders.copy();
		if (!cookies.isEmpty()) {
			StringBuilder cookieHeader = new StringBuilder();
			for (HttpCookie cookie : cookies) {
				if (cookieHeader.length() > 0) {
					cookieHeader.append("; ");
				}
				cookieHeader.append(cookie.getName()).append('=').append(cookie.getValue());
			}
			all.addHeader(new BasicHeader("Cookie", cookieHeader.toString()));
		}
		return all.getAllHeaders();
	}

	/**
	 * Sets a cookie, replacing any of the same name.
	 */
	public void setCookie(HttpCookie cookie) {
		cookies.removeIf(c -> c.getName().equals(cookie.getName()));
		cookies.add(cookie);
	}

	/**
	 * Sets the cam_passport cookie, the caller's sign-in session.
	 */
	public void setPassportCookie(String passport) {
		setCookie(new HttpCookie(PASSPORT_COOKIE, passport));
	}

	/**
	 * @return the cookies, as a list the caller may change and give back to setCookies
	 */
	public List<HttpCookie> getCookies() {
		return cookies;
	}

	public void setCookies(List<HttpCookie> cookies) {
		this.cookies = new ArrayList<>(cookies);
	}

	/**
	 * @return the host name the caller's request was sent to, or null when not built from a request
	 */
	public String getRequestHost() {
		return requestHost;
	}
}
