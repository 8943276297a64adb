package com.ibm.bi.jgitserver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.eclipse.jgit.transport.http.JDKHttpConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialized instance of JDKHttpConnection.
 * This implementation of {@link org.eclipse.jgit.transport.http.HttpConnection} wraps the JDK HTTP support.
 */
public class FlipperJDKHttpConnection extends JDKHttpConnection {

	private static final Logger LOG = LoggerFactory.getLogger(FlipperJDKHttpConnection.class);

	/**
	 * Creates a new connection wrapping a JDK provided connection.
	 * 
	 * @param url the URL of the underlying connection.
	 * @param socketFactory factory used to create SSLSockets.
	 * @throws MalformedURLException the url could not be interpreted as a URL.
	 * @throws IOException the connection could not be established.
	 */
	protected FlipperJDKHttpConnection(URL url, SSLSocketFactory socketFactory)
			throws MalformedURLException, IOException {
		super(url);
		setupSSLSocketFactory(socketFactory);
	}

	/**
	 * Creates a new connection wrapping a JDK provided connection.
	 * 
	 * @param url the URL of the underlying connection.
	 * @param proxy the proxy
	 * @param socketFactory factory used to create SSLSockets.
	 * @throws MalformedURLException the url could not be interpreted as a URL.
	 * @throws IOException the connection could not be established.
	 */
	public FlipperJDKHttpConnection(URL url, Proxy proxy, SSLSocketFactory socketFactory) throws MalformedURLException, IOException {
		super(url, proxy);
		setupSSLSocketFactory(socketFactory);
	}

	/**
	 * Set the {@link javax.net.ssl.SSLSocketFactory} the underlying HttpsURLConnection should use.
	 * <p>
	 * The probably reason for this is to use our factory which also restricts the set of TLS protocols allowed.
	 * The second reason here is to also disable Hostnameverification.
	 *
	 * @param socketFactory factory used to create SSLSockets.
	 */
	void setupSSLSocketFactory(SSLSocketFactory socketFactory) {
		// XXX this is a poor hack. We shouldn't need to do reflection to
		// get access to the private field wrappedUrlConnection in the parent
		// class. We should be able to override the setURLConnection() method
		// to retrieve the URLConnection instance. However the field has a
		// different type (HttpURLConnection) than we need (HttpsURLConnection).
		HttpsURLConnection con = getConnectionByReflection();
		if (con != null) {
			con.setSSLSocketFactory(socketFactory);
			// signal that this instance of SSLSocketFactory will not do any hostname verification!
			con.setHostnameVerifier(NoopHostnameVerifier.INSTANCE);
		}
	}

	private HttpsURLConnection getConnectionByReflection() {
		HttpsURLConnection connection = null;
		try {
			Field field = this.getClass().getSuperclass().getDeclaredField("wrappedUrlConnection");
			field.setAccessible(true);
			Object wrappedConnection = field.get(this);
			if (wrappedConnection instanceof HttpsURLConnection) {
				connection = (HttpsURLConnection) wrappedConnection;
			} else {
				LOG.error("wrapped http connection is not a HttpsURLConnection. {}",
						wrappedConnection.getClass().getName());
				throw new NoSuchFieldException("wrapped http connection is not a HttpsURLConnection: "+
					wrappedConnection.getClass().getName());
			}
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			LOG.error("access to wrapped http connection by reflection failed.", e);
		}
		return connection;
	}


}
