package com.ibm.bi.report.rsvpmanager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes the values of the query strings sent to the rsvp process (application/x-www-form-urlencoded).
 */
public final class URLEncoderDecoder {

	private URLEncoderDecoder() {
	}

	public static String encode(String value, String charset) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, charset);
	}
}
