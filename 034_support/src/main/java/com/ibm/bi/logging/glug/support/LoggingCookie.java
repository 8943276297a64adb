/*
 * Represents the session-logging cookie: a session id with an absolute expiry and a duration in
 * seconds. It is serialised as 'v1:id:expiry:duration' and carried URL-safe Base64 encoded.
 * makeNew and update set the expiry to now plus the duration, and parseCookie reverses
 * toEncodedString, turning decode or format errors into InvalidLoggingCookieException.
 */
package com.ibm.bi.logging.glug.support;

import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * cookies used to manage extra stuff to send to the logger
 *
 */

public class LoggingCookie {
	public static final String COOKIE_NAME = "ba-logging-session";

	/**
	 * Positions of the fields in the colon-split text; parsing requires exactly NTERMS of them.
	 */
	private static final int NTERMS = 4;
	private static final int VERSIONTERM = 0;
	private static final int IDTERM = 1;
	private static final int EXPIRYTERM = 2;
	private static final int DURATIONTERM = 3;
	private static final String CURRENTVERSION = "v1";

	private String sessionId;
	/**
	 * Epoch milliseconds after which isExpired reports true.
	 */
	private long expiry;
	private int durationSecs;

	private LoggingCookie(String sessionId, long expiry, int durationSeconds) {
		this.sessionId = sessionId;
		this.expiry = expiry;
		this.durationSecs = durationSeconds;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getExpiry() {
		return expiry;
	}

	public int getDurationSeconds() {
		return durationSecs;
	}

	public static LoggingCookie makeNew(int durationSeconds) {
		return cookieBuilder(durationSeconds, UUID.randomUUID().toString());
	}

	/**
	 * Keeps the session id and duration but restarts the expiry from now, so each call slides the
	 * window forward.
	 */
	public static LoggingCookie update(LoggingCookie logCookie) {
		return cookieBuilder(logCookie.getDurationSeconds(), logCookie.getSessionId());
	}

	public static LoggingCookie cookieBuilder(int durationSeconds, String sessionid) {
		// Example: a durationSeconds of 1800 sets the expiry to the current time plus 1,800,000
		// ms; a negative duration gives an expiry that has already passed.
		final long ts = DateUtils.addSeconds(new Date(), durationSeconds).getTime();
		return new LoggingCookie(sessionid, ts, durationSeconds);
	}

	public static LoggingCookie parseCookie(String cookieValue) throws InvalidLoggingCookieException {
		LoggingCookie cookie = null;

		// Null or empty input yields null rather than an exception.
		if (StringUtils.isEmpty(cookieValue)) {
			return cookie;
		}

		try {
			cookie = parseString(new String(Base64.getUrlDecoder().decode(cookieValue)));
		} catch (IllegalArgumentException x) {
			throw new InvalidLoggingCookieException("failed to parse cookie, encoding is invalid");
		}

		return cookie;
	}

	// "v1:<sessionId>:<expiry>:<durationSeconds>"
	static LoggingCookie parseString(String input) throws InvalidLoggingCookieException {
		LoggingCookie cookie = null;

		try {
			// StringUtils.split merges adjacent colons, so an empty session id such as
			// 'v1::123:60' yields three terms and is rejected.
			final String[] terms = StringUtils.split(input, ':');
			if (terms.length != NTERMS) {
				throw new InvalidLoggingCookieException("malformed cookie: wrong number of terms");
			}
			if (!CURRENTVERSION.equals(terms[VERSIONTERM])) {
				throw new InvalidLoggingCookieException("malformed cookie: unsupported version: " + terms[VERSIONTERM]);
			}
			final String sessionId = terms[IDTERM];
			final long expiry = Long.parseLong(terms[EXPIRYTERM]);
			final int duration = Integer.parseInt(terms[DURATIONTERM]);

			cookie = new LoggingCookie(sessionId, expiry, duration);
			
		} catch (NumberFormatException nfx) {
			throw new InvalidLoggingCookieException("failed to decode cookie, expiry is not a valid number");
		}
		
		return cookie;
	}

	@Override
	public String toString() {
		return new StringBuilder(CURRENTVERSION).append(':').append(sessionId).append(':').append(expiry).append(':')
				.append(durationSecs).toString();
	}

	public String toEncodedString() {
		return Base64.getUrlEncoder().encodeToString(toString().getBytes());
	}

	public boolean isExpired() {
		// The comparison is strict, so a cookie still counts as valid in the very millisecond of
		// its expiry.
		return this.expiry < new Date().getTime();
	}
}
