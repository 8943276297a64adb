package com.ibm.bi.jgitserver;

import javax.net.ssl.SSLContext;

import org.eclipse.jgit.transport.HttpTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlipperJGitService {

	private static final Logger LOG = LoggerFactory.getLogger(FlipperJGitService.class);

	/**
	 *  our factory for HttpConnection instances
	 */
	private static FlipperJDKHttpConnectionFactory connectionFactory;

	/**
	 * Add SSL Context, plus disable host name verification.
	 * @param sslContext
	 * @param supportedProtocols
	 * @param ciperSuites
	 */
	public static void setupSSL( SSLContext sslContext, String[] supportedProtocols, String[] ciperSuites) {
		// we use our version of the JDKHttpConnectionFactory to get control over the used SSLSocketFactory
		connectionFactory = new FlipperJDKHttpConnectionFactory(sslContext, supportedProtocols, ciperSuites);
		HttpTransport.setConnectionFactory(connectionFactory);
	}

	/**
	 * Add SSL Context to our factory for http connections.
	 * @param sslContext new SSL Context
	 */
	public static void updateSSLContext( SSLContext sslContext) {
		LOG.debug("ssl context updated");
		connectionFactory.setSSLContext(sslContext);
	}

}
