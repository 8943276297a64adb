package com.ibm.bi.platform.commons.http;

import com.ibm.bi.platform.commons.crypto.JCAMCrypto;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of HTTP connections with one thread-safe client that draws on it, shared by the callers of
 * one component.
 * <p>
 * https connections use the SSL setup of JCAMCrypto (the CAM keystore), fetched on the first https
 * connection; where JCAMCrypto has none, the JVM's default SSL setup is used. Cookies are kept only
 * where a request's context brings its own cookie store, so no cookie received for one caller is
 * sent for another.
 */
public class BIHttpClientPool {

	private static final Logger LOGGER = LoggerFactory.getLogger(BIHttpClientPool.class);

	static final int DEFAULT_MAX_PER_ROUTE = 50;
	static final int DEFAULT_MAX_TOTAL = 200;

	private CloseableHttpClient client;
	private String name;

	public void initialize() {
		initialize(null);
	}

	/**
	 * @param name
	 *            the name of the component, for the log
	 */
	public void initialize(String name) {
		initialize(name, DEFAULT_MAX_PER_ROUTE);
	}

	/**
	 * Creates the pool and its client; does nothing if they exist already.
	 * 
	 * @param maxPerRoute
	 *            how many connections to one host:port may be open at once
	 */
	public synchronized void initialize(String name, int maxPerRoute) {
		if (client != null) {
			return;
		}
		this.name = name;
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new CAMSSLConnectionSocketFactory()).build());
		connectionManager.setDefaultMaxPerRoute(maxPerRoute);
		connectionManager.setMaxTotal(Math.max(maxPerRoute, DEFAULT_MAX_TOTAL));
		CookieStore noCookies = new BasicCookieStore() {
			private static final long serialVersionUID = 1L;

			@Override
			public synchronized void addCookie(Cookie cookie) {
				// cookies are kept only in a request's own store
			}
		};
		client = HttpClients.custom().setConnectionManager(connectionManager).setDefaultCookieStore(noCookies).build();
		LOGGER.debug("HTTP client pool {} started, {} connections per route", name, maxPerRoute);
	}

	/**
	 * @return the shared client, starting the pool first if it is not running
	 */
	public synchronized CloseableHttpClient getClient() {
		if (client == null) {
			initialize(name);
		}
		return client;
	}

	/**
	 * Closes the client and every pooled connection.
	 */
	public synchronized void shutdown() {
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				LOGGER.warn("closing HTTP client pool {}: {}", name, e.getMessage());
			}
			client = null;
			LOGGER.debug("HTTP client pool {} stopped", name);
		}
	}

	/**
	 * https sockets from JCAMCrypto's SSL setup, or the JVM default where it has none, looked up on
	 * first use.
	 */
	static class CAMSSLConnectionSocketFactory implements LayeredConnectionSocketFactory {

		private volatile LayeredConnectionSocketFactory delegate;

		LayeredConnectionSocketFactory delegate() {
			if (delegate == null) {
				LayeredConnectionSocketFactory factory = JCAMCrypto.getSSLConnectionSocketFactory();
				if (factory == null) {
					LOGGER.warn("no CAM keystore SSL setup, https uses the JVM default");
					factory = SSLConnectionSocketFactory.getSocketFactory();
				}
				delegate = factory;
			}
			return delegate;
		}

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return delegate().createSocket(context);
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			return delegate().connectSocket(connectTimeout, sock, host, remoteAddress, localAddress, context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			return delegate().createLayeredSocket(socket, target, port, context);
		}
	}
}
