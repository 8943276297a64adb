package com.ibm.bi.notification.commands;

import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.utils.NotificationMessageKeys;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * This class is the base for all HTTP commands. It creates a single
 * HTTPClient associated with a single shared connection manager configured for
 * a maximum of 50 connections per route. The connection manager is not
 * currently configurable.
 */
public abstract class HTTPCommand {
	/**
	 * Limit of pooled connections per route (scheme, host and port) in the shared connection
	 * manager.
	 */
	protected static final int DEFAULT_MAX_CONNECTIONS = 50;
	/**
	 * Static, so every command of every subclass shares one client and one connection pool, built
	 * once when the class loads.
	 */
	protected static HttpClient client;
	protected final URI uri;
	/**
	 * A negative value means no status line has been received yet; getHttpStatus relies on it.
	 */
	protected int statusCode = -1;

	/**
	 * creates a single HTTPClient associated with a single connection manager.
	 */
	
	static {
		// Register the plain and, if available, SSL socket factories
		RegistryBuilder<ConnectionSocketFactory> regBuilder = RegistryBuilder.create();
		regBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
		
		// When no SSL factory is returned, "https" is left unregistered and only plain http
		// connections can be opened.
		SSLConnectionSocketFactory sslsf = JCAMCrypto.getSSLConnectionSocketFactory();
		if (sslsf != null) {
			regBuilder.register("https", sslsf);
		}
		Registry<ConnectionSocketFactory> registry = regBuilder.build();
        final PoolingHttpClientConnectionManager httpConnectionManager = new PoolingHttpClientConnectionManager(registry);
        httpConnectionManager.setDefaultMaxPerRoute(DEFAULT_MAX_CONNECTIONS);
        
		// Cookies are ignored for all requests
		RequestConfig reqConfig = RequestConfig.custom()
				.setCookieSpec(CookieSpecs.IGNORE_COOKIES).build();
		// The same SSL factory goes to the builder, so the pool and the client use the same TLS
		// settings.
		client = HttpClients.custom()
				.setConnectionManager(httpConnectionManager)
				.setDefaultRequestConfig(reqConfig)
				.setSSLSocketFactory(sslsf)
				.build();
	}

	/**
	 * Implemented by the sub-class to provide a set of HTTP headers for the
	 * <code>POST</code> of the request.
	 * 
	 * @return list of <code>Header</code> for this request
	 */
	
	protected abstract Header[] getHeaders();

	/**
	 * Constructor for this class.
	 * 
	 * @param uri
	 *            the end-point used for this request
	 */
	
	public HTTPCommand(URI uri) {
		this.uri = uri;
	}

	/**
	 * Implemented by the sub-class to parse the response stream.
	 * 
	 * @param stream
	 *            to parse
	 * @param headers
	 *            of the response
	 * @return <code>true</code> if the response was successfully parsed
	 * @throws IOException
	 * @throws NotificationException
	 */
	
	protected abstract boolean parseResponse(InputStream stream, Header[] headers) throws IOException, NotificationException ;

	/**
	 * Implemented by the sub-class to provide the entity sent as the body of
	 * the request.
	 * 
	 * @return the request entity
	 * @throws NotificationException
	 */
	
	protected abstract HttpEntity getRequestEntity() throws NotificationException ;

	/**
	 * Implemented by the sub-class to parse an exception returned by the
	 * server from the response to extract a detailed message.
	 * 
	 * @param response
	 *            to parse an exception from
	 * @return fully formed <code>NotificationException</code>
	 * @throws NotificationException 
	 */
	protected abstract NotificationException parseException(HttpResponse response) throws NotificationException;

	/**
	 * Gets the shared {@link HttpClient}.
	 * 
	 * @return the configured {@link HttpClient}.
	 */
	
	protected HttpClient getClient() {
		return client;
	}

	/**
	 * Execute the command. The desired end-point, and optionally HTTP header
	 * details, are provided by the sub-class. If the request returns a HTTP
	 * status code of at most 201 the response is parsed; a status code
	 * greater than or equal to 400 results in an exception.
	 * 
	 * @return the result of parsing the response for status codes up to 201,
	 *         <code>true</code> for other status codes below 400
	 * @throws NotificationException
	 *             if the command failed for any reason
	 */
	
	public boolean executeCommand() throws NotificationException {
		boolean succeeded = false;
		HttpRequestBase method = null;
		try {
			method = createRequest();
			final HttpResponse response = getClient().execute(method);

			// Recorded before branching, so getHttpStatus still reports the status when an error
			// status is thrown below.
			statusCode = response.getStatusLine().getStatusCode();
			// Only 201 and below are parsed, e.g. 200 or 201. A status from 202 to 399, such as
			// 204, counts as success without the body being read.
			if (statusCode <= HttpStatus.SC_CREATED) {
				succeeded = parseResponse(response.getEntity().getContent(), response.getAllHeaders());
			} else if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
				// The subclass builds the exception and it is thrown here. It is not an
				// IOException, so it passes the catch below unchanged.
				throw parseException(response);
			} else {
				succeeded = true;
			}

		} catch (IOException e) {
			// The request is still null when createRequest itself threw, so "<null>" is reported
			// as the path.
			final String path = ((method != null) && (method.getURI() != null)) ? method
					.getURI().getPath() : "<null>";
			throw new NotificationException(NotificationMessageKeys.http_request_failed, e,
					path);
		} finally {
			// Runs on every path, so the pooled connection goes back to the pool even after a
			// parse failure or an error status.
			releaseQuietly(method);
		}
		return succeeded;
	}

	/**
	 * Gets the http status result after command was executed.
	 * 
	 * @return http status code
	 * @throws NotificationException
	 *             if the command has not been executed
	 */
	
	public int getHttpStatus() throws NotificationException {
		// Also true after an IOException that happened before any response arrived.
		if (statusCode < 0)
			throw new NotificationException(NotificationMessageKeys.http_execution_failed);
		return statusCode;
	}

	/**
	 * Creates an {@link HttpRequestBase} for the request.
	 * 
	 * @return configured <code>HttpPost</code>
	 * @throws IOException
	 * @throws NotificationException 
	 */
	
	protected HttpRequestBase createRequest() throws IOException, NotificationException {
		HttpPost postMethod = new HttpPost();
		postMethod.setURI(uri);

		// A subclass may return null to send no extra headers.
		final Header[] headers = getHeaders();
		if (headers != null) {
			for (Header header : headers) {
				postMethod.addHeader(header);
			}
		}
		postMethod.setEntity(getRequestEntity());
		return postMethod;
	}

	// Helpers

	/**
	 * Final part of the command to ensure the connection is quietly released.
	 * 
	 * @param method
	 *            used for the request
	 */
	
	protected void releaseQuietly(final HttpRequestBase method) {
		// Errors are swallowed so that releasing never replaces the result or exception of the
		// request.
		if (method != null) {
			try {
				method.releaseConnection();
			} catch (Exception ignore) {
			}
		}
	}
}
