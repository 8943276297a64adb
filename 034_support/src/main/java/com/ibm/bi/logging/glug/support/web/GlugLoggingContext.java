/*
 * Copies request details into an MDC so log lines can carry them. These are the client address and
 * port, path info, servlet context name, process id and the session cookie or 'NA'. When a valid,
 * unexpired logging cookie is present, a session-logging flag and id are added too. setupContext
 * runs these steps in a fixed order, while other helpers rebuild the transaction ids from a cookie
 * value or clear the whole MDC; the overloads without an adapter act on the current thread's MDC.
 */
package com.ibm.bi.logging.glug.support.web;

import com.ibm.bi.logging.glug.support.BITransactionHeader;
import com.ibm.bi.logging.glug.support.InvalidLoggingCookieException;
import com.ibm.bi.logging.glug.support.LoggingCookie;

import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HeaderElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.spi.MDCAdapter;

/*
 *
 * Sets MDC variables for Logging purpose from the filtered request.
 *
 */
public class GlugLoggingContext {
	private static final Logger LOGGER = LoggerFactory.getLogger(GlugLoggingContext.class);

	public static final String CAM_PASSPORT_COOKIE = "usersessionid";

	public static final String MDC_CAM_PASSPORT = "sessionId";
	public static final String MDC_LOGSESSION = "logSESSION";
	public static final String MDC_LOGSESSIONID = "logSESSIONID";
	public static final String MDC_CLIENTADDRESS = "clientAddress";
	public static final String MDC_CLIENTPORT = "clientPort";
	public static final String MDC_PATHINFO = "requestName";
	public static final String MDC_SERVLET_ID = "serviceName";
    public static final String MDC_PROCESSID = "processId";

	protected static final String CLEARED_IN_MDC = "{} cleared in MDC";
	private static final String UPDATE_IN_MDC = "update {}='{}' in MDC";

	public static void setupContext(HttpServletRequest req, MDCAdapter mdc) {
        // An IllegalArgumentException from any step is logged and skips the steps after it.
        try {
        	setHttpRequestMDCVariables(mdc,req);

    		// Clearing before setting removes the session logging keys, so a request without a
    		// logging cookie does not keep them.
    		clearUserMDCVariables(mdc);
            setUserMDCVariables(mdc, req);
	        setLoggingControl(mdc,req);
        } catch (IllegalArgumentException e) {
        	LOGGER.error("unable to set logging MDC properties {}",e);
        }
    }

	public static void clearContext(MDCAdapter mdc) {
		// Removes every key, including the transaction ids, not only the ones this class sets.
		mdc.clear();
    }
	
	public static void clearContext() {
		clearContext(MDC.getMDCAdapter());
	}

    static void setLoggingControl(MDCAdapter mdc, HttpServletRequest req) {
    	final String loggingCookieValue = getCookieValue(req, LoggingCookie.COOKIE_NAME);
    	// With no logging cookie nothing is put, so the session logging keys stay as setupContext
    	// cleared them.
    	if (StringUtils.isEmpty(loggingCookieValue) || null == mdc) {
    		return;
    	}
    	setupLoggingControl(mdc, loggingCookieValue);
	}

    public static void setupLoggingControl(MDCAdapter mdc, String loggingCookieValue) {
    	try {
	   		final LoggingCookie lc = LoggingCookie.parseCookie(loggingCookieValue);
    		// An expired or null cookie clears the flag and id; an unparseable one is only logged
    		// at debug level and leaves the MDC unchanged.
    		if (lc != null && ! lc.isExpired()) { 
    	   		mdc.put(MDC_LOGSESSION, "enabled");
    	   		mdc.put(MDC_LOGSESSIONID, lc.getSessionId());

    	   		LOGGER.debug("session logging update {}='{}' in MDC", MDC_LOGSESSIONID, lc.getSessionId());
    		} else {
    			clearSessionLoggingMDCVariables(mdc);
    		}
		} catch (InvalidLoggingCookieException e) {
			LOGGER.debug("received invalid logging cookie", e);
		}
    }

    public static void setupLoggingControl(String loggingCookieValue) {
    	setupLoggingControl(MDC.getMDCAdapter(), loggingCookieValue);
    }
    
	static void setUserMDCVariables(MDCAdapter mdc, HttpServletRequest req) {
        String currentPassport = getCookieValue(req, CAM_PASSPORT_COOKIE);

		// A missing session cookie is recorded as 'NA', so the key is present after every call.
		mdc.put(MDC_CAM_PASSPORT, (currentPassport == null)?"NA":currentPassport);
		LOGGER.debug(UPDATE_IN_MDC, GlugLoggingContext.MDC_CAM_PASSPORT, currentPassport);
    }

	static void setHttpRequestMDCVariables(MDCAdapter mdc, HttpServletRequest req) {
		mdc.put(GlugLoggingContext.MDC_CLIENTADDRESS, req.getRemoteAddr());
		LOGGER.debug(UPDATE_IN_MDC, GlugLoggingContext.MDC_CLIENTADDRESS, req.getRemoteAddr());
		mdc.put(GlugLoggingContext.MDC_CLIENTPORT, Integer.toString(req.getRemotePort()));
		LOGGER.debug(UPDATE_IN_MDC, GlugLoggingContext.MDC_CLIENTPORT, req.getRemotePort());
		mdc.put(GlugLoggingContext.MDC_PATHINFO, req.getPathInfo());
		LOGGER.debug(UPDATE_IN_MDC, GlugLoggingContext.MDC_PATHINFO, req.getPathInfo());

		ServletContext c = req.getServletContext();
		// Without a servlet context, serviceName is not put.
		if (c != null) {
			mdc.put(GlugLoggingContext.MDC_SERVLET_ID, c.getServletContextName());
			LOGGER.debug(UPDATE_IN_MDC, GlugLoggingContext.MDC_SERVLET_ID, c.getServletContextName());
		}

        // MBean name is "pid@hostname", so remove the "@hostname" part
        mdc.put(GlugLoggingContext.MDC_PROCESSID, ManagementFactory.getRuntimeMXBean().getName().replaceAll("@.*", ""));
		// Recomputes the same value for the log message; a runtime name '4321@host' gives '4321'
		// in both places, because everything from the first '@' on is removed.
		LOGGER.debug(UPDATE_IN_MDC, GlugLoggingContext.MDC_PROCESSID, ManagementFactory.getRuntimeMXBean().getName().replaceAll("@.*", ""));
    }

	static void clearUserMDCVariables(MDCAdapter mdc) {
		// Removes the session id key along with the session logging keys.
		mdc.remove(MDC_CAM_PASSPORT);
		LOGGER.debug(CLEARED_IN_MDC, MDC_CAM_PASSPORT);

		clearSessionLoggingMDCVariables(mdc);
	}

	static void clearSessionLoggingMDCVariables(MDCAdapter mdc) {
		// Accepts a null adapter here, unlike the other helpers, which call it directly.
		if (null != mdc) {
			mdc.remove(MDC_LOGSESSION);
			mdc.remove(MDC_LOGSESSIONID);
			LOGGER.debug(CLEARED_IN_MDC, MDC_LOGSESSIONID);
		}
	}

	public static String getCookieValue(HttpServletRequest request, String cookieName) {
		String cookieValue = null;

		if (null != request && null != cookieName) {
			Cookie[] cookies = request.getCookies();

			if (null != cookies) {
				for (Cookie aCookie : cookies) {
					// Names match case-insensitively and the first match wins; a null request,
					// name or cookie array gives null.
					if (aCookie.getName().equalsIgnoreCase(cookieName)) {
						cookieValue = aCookie.getValue();
						break;
					}
				}
			}
		}
		return cookieValue;
	}

	public static void setupLoggingTransactionIDs(MDCAdapter mdc, String caTransactionCookieValue) {
		// Treats the decoded cookie value like an incoming header: its root is kept, its current
		// id becomes the parent and a new current id is created; a null value starts a new root
		// transaction.
		BITransactionHeader header = new BITransactionHeader(GlugLoggingContext.urlDecode(caTransactionCookieValue));
		for(HeaderElement element:header.getElements()) {
			mdc.put(element.getName(), element.getValue());
		}	
	}
	
	public static void setupLoggingTransactionIDs(String caTransactionCookieValue) {
		setupLoggingTransactionIDs(MDC.getMDCAdapter(), caTransactionCookieValue);
	}
	
	/**
	 * Returns null for null input; a malformed escape makes URLDecoder throw
	 * IllegalArgumentException, which reaches the caller.
	 */
	private static String urlDecode(String input) {
		if (input == null) {
			return null;
		}
		try {
			return URLDecoder.decode(input,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
