/*
 * Creates JGit HTTP connections whose TLS sockets come from a factory built from an SSL context
 * and restricted to the given protocols and cipher suites. setSSLContext can replace that factory
 * at runtime. A lock makes the replacement and connection creation exclusive, so each connection
 * gets the factory as a whole. On a JRE whose vendor properties mention "oracle", each URL is
 * rebuilt with a fresh instance of the JDK https handler before the connection opens.
 */
package com.ibm.bi.jgitserver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLStreamHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.transport.http.HttpConnection;
import org.eclipse.jgit.transport.http.JDKHttpConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlipperJDKHttpConnectionFactory extends JDKHttpConnectionFactory {

	private static final Logger LOG = LoggerFactory.getLogger(FlipperJDKHttpConnectionFactory.class);

	static final String JAVA_VENDOR = "java.vendor";
	static final String JAVA_VM_VENDOR = "java.vm.vendor";

	private SSLSocketFactory socketFactory;

	/**
	 * Guards socketFactory, which both create methods read and setSSLContext replaces.
	 */
	private final Object socketFactoryLock = new Object();

	/**
	 * Kept so setSSLContext can rebuild the factory with the same restrictions the constructor
	 * applied.
	 */
	private String[] sslProtocols;

	private String[] cipherSuites;

	/**
	 * Stays null unless the class loaded on an Oracle JRE; then makeURLHandler returns null and
	 * URLs pass through unchanged.
	 */
	private static Class<?> handlerClass;

	private static final String SSLSTREAMHANDLERCLASS = "sun.net.www.protocol.https.Handler";

	static {
		// Runs once at class load, so the vendor check and class lookup are not repeated per
		// connection.
		if (isOracleJRE()) {
			LOG.info("detected Oracle JRE, so force URLStreamHandler to be "+SSLSTREAMHANDLERCLASS);
			try {
				handlerClass = Class.forName(SSLSTREAMHANDLERCLASS);
				LOG.debug("class "+SSLSTREAMHANDLERCLASS+" was found, so use it.");
			} catch (ClassNotFoundException e) {
				handlerClass = null;
				LOG.debug("class "+SSLSTREAMHANDLERCLASS+" not found, so let the JRE pick the URLStreamHandler");
			}
		}
	}

	static boolean isOracleJRE() {
		return testPropertyForOracle(JAVA_VENDOR) || testPropertyForOracle(JAVA_VM_VENDOR);
	}

	private static boolean testPropertyForOracle(String key) {
		String value = System.getProperty(key);
		// StringUtils returns null and then false for a missing property, so an unset vendor
		// counts as not Oracle. The match ignores case, e.g. "Oracle Corporation" becomes "oracle
		// corporation" and matches.
		value = StringUtils.lowerCase(value);
		return StringUtils.contains(value, "oracle");
	}

	public FlipperJDKHttpConnectionFactory(SSLContext sslContext, String[] sslProtocols,
										   String[] cipherSuites) {
		this.sslProtocols = sslProtocols;
		this.cipherSuites = cipherSuites;
		socketFactory = new ProtocolEnforcingSSLSocketFactory(sslContext.getSocketFactory(),
															  sslProtocols, cipherSuites);
	}

	public void setSSLContext(SSLContext sslContext) {
		synchronized(socketFactoryLock) {
			socketFactory = new ProtocolEnforcingSSLSocketFactory(sslContext.getSocketFactory(),
					sslProtocols, cipherSuites);
		}
	}

	@Override
	public HttpConnection create(URL url) throws IOException {
		FlipperJDKHttpConnection connection;
		synchronized(socketFactoryLock) {
			connection = new FlipperJDKHttpConnection(improveURL(url), socketFactory);
		}
		return connection;
	}

	@Override
	public HttpConnection create(URL url, Proxy proxy) throws IOException {
		FlipperJDKHttpConnection connection;
		synchronized(socketFactoryLock) {
			connection = new FlipperJDKHttpConnection(improveURL(url), proxy, socketFactory);
		}
		return connection;
	}

	private URL improveURL(URL url) throws MalformedURLException {
		URLStreamHandler handler = makeURLHandler();
		if (handler != null) {
			// Reparsing the full URL string with an explicit handler makes the new URL use that
			// handler instead of the one the JRE would choose.
			return new URL( null, url.toString(), handler);
		}
		return url;
	}

	private static URLStreamHandler makeURLHandler() {
		if (handlerClass != null) {
			try {
				// Each URL gets a new handler instance; if creation fails, the error is logged and
				// the original URL is used.
				return (URLStreamHandler) handlerClass.newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassCastException e) {
				LOG.error("failed to create an instance of "+SSLSTREAMHANDLERCLASS, e);
				return null;
			}
		}
		return null;
	}

}
