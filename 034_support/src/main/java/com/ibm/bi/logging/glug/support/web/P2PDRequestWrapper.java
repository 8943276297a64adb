/*
 * Wraps a request so that, for downstream code, the transaction header and the transaction cookie
 * both carry this hop's value. The constructor builds the BITransactionHeader once, from the
 * incoming header or, failing that, from the cookie, and getHeader, getHeaders and getCookies all
 * answer from it.
 */
package com.ibm.bi.logging.glug.support.web;

import com.ibm.bi.logging.glug.support.BITransactionHeader;
import com.ibm.bi.logging.glug.support.LoggingConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;

/**
 * request wrapper that supplies the transaction header and cookie for this hop (and only those)
 *
 */
public class P2PDRequestWrapper extends HttpServletRequestWrapper {
	private final BITransactionHeader transactionHeader;

	public P2PDRequestWrapper(HttpServletRequest request) {
		super(request);
		transactionHeader = new BITransactionHeader(getIncomingValue(request));
	}

	String getIncomingValue(HttpServletRequest request) {
		String incomingValue = request.getHeader(LoggingConstants.TRANSACTIONHEADERNAME);
		// The header takes precedence; the cookie is checked only when the header is null or
		// empty.
		if (StringUtils.isEmpty(incomingValue)) {
			//check if we can get it from a cookie
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				// There is no break, so with several matching cookies the last one that decodes
				// wins; a decode failure keeps whatever value was found before.
				for (Cookie aCookie:cookies) {
					if (LoggingConstants.TRANSACTIONCOOKIENAME.equalsIgnoreCase(aCookie.getName())) {
						try {
							incomingValue = URLDecoder.decode(aCookie.getValue(), "UTF-8");
						} catch (UnsupportedEncodingException e) {
						} catch (IllegalArgumentException e) {
						}
					}
				}
			}
		}
		return incomingValue;
	}

	@Override
	public Cookie[] getCookies() {
		Cookie[] cookies = getCookiesFromRequest();
		boolean transactionCookieFound = false;

		String transactionCookieValue = getTransactionCookieValue();
		// Null only if UTF-8 encoding fails, in which case the request's cookies are passed
		// through unchanged.
		if (transactionCookieValue == null) {
			return cookies;
		}
		if (cookies != null) {
			for (int i=0; i<cookies.length; i++) {
				Cookie cookie = cookies[i];
				if (LoggingConstants.TRANSACTIONCOOKIENAME.equalsIgnoreCase(cookie.getName())) {
					transactionCookieFound = true;
					// Overwrites the value in place on the Cookie objects returned by the request.
					cookie.setValue(transactionCookieValue);
				}
			}
			if (!transactionCookieFound) {
				// Example: two cookies without a transaction cookie become three, with the new one
				// last.
				Cookie newCookies[] = Arrays.copyOf(cookies, cookies.length+1);
				newCookies[cookies.length] = new Cookie(LoggingConstants.TRANSACTIONCOOKIENAME, transactionCookieValue);
				return newCookies;
			}
		} else {
			cookies = new Cookie[1];
			cookies[0] = new Cookie(LoggingConstants.TRANSACTIONCOOKIENAME, transactionCookieValue);
		}
		return cookies;
	}
	
	/**
	 * A separate hook so that a subclass can supply the cookies of the wrapped request.
	 */
	protected Cookie[] getCookiesFromRequest() {
		return super.getCookies();
	}
	
	private String getTransactionCookieValue() {
		try {
			// Encoded because the header value contains commas, spaces and '='.
			return URLEncoder.encode(transactionHeader.getValue(),"UTF-8" );
		} catch (UnsupportedEncodingException e) {
			return null;
		}	
	}
	
	@Override
	public String getHeader(String name) {
		if (LoggingConstants.TRANSACTIONHEADERNAME.equalsIgnoreCase(name)) {
			return transactionHeader.getValue();
		}
		return super.getHeader(name);
	}
	
	@Override
	public Enumeration<String> getHeaders(String name) {
		if (LoggingConstants.TRANSACTIONHEADERNAME.equalsIgnoreCase(name)) {
			return Collections.enumeration(Arrays.asList(getHeader(name)));
		}
		return super.getHeaders(name);
	}
	
	public BITransactionHeader getTransactionHeader() {
		return transactionHeader;
	}
}
