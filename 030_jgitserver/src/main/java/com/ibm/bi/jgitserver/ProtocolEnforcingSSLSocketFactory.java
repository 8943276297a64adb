/*
 * Wraps another SSLSocketFactory so that each socket it creates goes through enforce before it is
 * returned. All six createSocket overloads call the delegate first and then apply that same step,
 * so the restriction holds whichever overload a client uses. The fields are set once in the
 * constructor and read on every call.
 */
package com.ibm.bi.jgitserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.ArrayUtils;

/**
 * An SSLSocketFactory that hands out the delegate's sockets with only the given TLS protocols and
 * cipher suites enabled. A null or empty list leaves the delegate's defaults.
 */
public class ProtocolEnforcingSSLSocketFactory extends SSLSocketFactory {

	/**
	 * The arrays are stored as passed, without copying, and are applied to every socket made
	 * afterwards.
	 */
	private final SSLSocketFactory delegate;
	private final String[] protocols;
	private final String[] ciphers;

	public ProtocolEnforcingSSLSocketFactory(SSLSocketFactory delegate, String[] protocols, String[] ciphers) {
		this.delegate = delegate;
		this.protocols = protocols;
		this.ciphers = ciphers;
	}

	private Socket enforce(Socket socket) {
		// A socket that is not an SSLSocket is returned unchanged.
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			if (!ArrayUtils.isEmpty(protocols)) {
				// Each setter replaces the socket's enabled list rather than adding to it, so only
				// the configured entries stay enabled.
				sslSocket.setEnabledProtocols(protocols);
			}
			if (!ArrayUtils.isEmpty(ciphers)) {
				sslSocket.setEnabledCipherSuites(ciphers);
			}
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		// Reports the enforced suites as the defaults, so callers see the list the sockets
		// actually get; the supported list stays the delegate's full one.
		return ArrayUtils.isEmpty(ciphers) ? delegate.getDefaultCipherSuites() : ciphers;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// An unconnected socket is restricted here, before any handshake can take place.
		return enforce(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over the existing socket s; the restriction is applied to the new layered
		// socket.
		return enforce(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enforce(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enforce(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enforce(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return enforce(delegate.createSocket(address, port, localAddress, localPort));
	}

}
