package com.ibm.bi.platform.commons.http.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

/**
 * HTTP helpers shared by the services.
 * <p>
 * The program's own address (scheme://host:port, which serves /bi/... and every service context) is
 * the system property {@value #DEFAULT_ADDRESS_PROPERTY}, by default {@value #DEFAULT_ADDRESS}.
 */
public class HttpUtils {

	public static final String DEFAULT_ADDRESS_PROPERTY = "bi.endpoint";
	public static final String DEFAULT_ADDRESS = "http://localhost:9300";

	/**
	 * Headers that describe one connection and are not passed on to the next hop. Only the names
	 * matter.
	 */
	public static final HeaderGroup hopByHopHeaders = new HeaderGroup();
	static {
		for (String name : new String[] { "Connection", "Keep-Alive", "Proxy-Authenticate", "Proxy-Authorization",
				"TE", "Trailers", "Transfer-Encoding", "Upgrade" }) {
			hopByHopHeaders.addHeader(new BasicHeader(name, null));
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private HttpUtils() {
	}

	/**
	 * UTF-8 percent-encoding that fits both a path segment and a query value: a space becomes %20,
	 * not '+'.
	 * 
	 * @return the encoded text, or null for null
	 */
	public static String urlEncode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decodes UTF-8 percent-encoding; '+' becomes a space.
	 * 
	 * @return the decoded text, or null for null
	 */
	public static String urlDecode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the program's own address, scheme://host:port without a trailing '/'
	 */
	public static String getDefaultAddress() {
		String address = System.getProperty(DEFAULT_ADDRESS_PROPERTY, DEFAULT_ADDRESS);
		return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
	}

	/**
	 * @return scheme://host:port the request was sent to, or null without a request
	 */
	public static URL getCAEndpoint(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		try {
			return new URL(request.getScheme(), request.getServerName(), request.getServerPort(), "");
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * @return a new random token for the XSRF-TOKEN cookie and the matching X-XSRF-TOKEN header
	 */
	public static String generateNewXSRFToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return Hex.encodeHexString(bytes);
	}
}
