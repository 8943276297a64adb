/*
 * Stand-in for the security client's crypto API: marks a bus request (SOAP envelope) as sent by a trusted service.
 * The request gets, as the first element of its SOAP header, <trust xmlns="urn:biservices:cam-trust"
 * serviceID="ID">TOKEN</trust>, where TOKEN is the platform's trust token for the service (005_bi's
 * TrustedRequestSession: an HMAC with the current common symmetric key, valid for five minutes); the receiver
 * checks it with getServiceIDAndVerifyToken.
 */
package com.norbevia.accman.jcam.crypto;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrustedRequestSession {

	public static final String NAMESPACE = "urn:biservices:cam-trust";

	private static final Pattern HEADER = Pattern.compile("<(?:([\\w.-]+):)?Header(?:\\s[^>]*)?>");
	private static final Pattern ENVELOPE = Pattern.compile("<(?:([\\w.-]+):)?Envelope(?:\\s[^>]*)?>");

	private final com.ibm.bi.platform.commons.crypto.internal.session.TrustedRequestSession session;

	TrustedRequestSession(com.ibm.bi.platform.commons.crypto.internal.session.TrustedRequestSession session) {
		this.session = session;
	}

	public byte[] setMessageTrust(String serviceID, byte[] message) throws CAMCryptoException {
		String token;
		try {
			token = session.generateToken(serviceID);
		} catch (Exception e) {
			throw new CAMCryptoException("Cannot make a trust token: " + e.getMessage(), e);
		}
		if (token == null) {
			throw new CAMCryptoException("Cannot make a trust token for " + serviceID);
		}
		String envelope = new String(message, StandardCharsets.UTF_8);
		String trust = "<trust xmlns=\"" + NAMESPACE + "\" serviceID=\"" + escape(serviceID) + "\">" + token + "</trust>";
		Matcher header = HEADER.matcher(envelope);
		if (header.find()) {
			return insert(envelope, header.end(), trust);
		}
		Matcher start = ENVELOPE.matcher(envelope);
		if (!start.find()) {
			throw new CAMCryptoException("The message is not a SOAP envelope");
		}
		String prefix = start.group(1) == null ? "" : start.group(1) + ":";
		return insert(envelope, start.end(), "<" + prefix + "Header>" + trust + "</" + prefix + "Header>");
	}

	private static byte[] insert(String envelope, int at, String text) {
		return (envelope.substring(0, at) + text + envelope.substring(at)).getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
