/*
 * Opens TLS 1.2 client sockets connected to a host and port. Each call builds its own SSLContext
 * from the given certificates, plus an optional client key when the caller supplies one. Any
 * failure is rethrown as TunnelException.
 */
package com.ibm.bi.crypto.tunnel.tcp;

import com.ibm.bi.crypto.tunnel.TunnelException;
import com.ibm.bi.crypto.tunnel.utils.Jsse;

import java.net.Socket;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SocketsFactory {


  /**
   * Trust-only variant: passes no key managers, so no client key is set up here, and it always
   * builds a trust manager from the given certificates.
   */
  public static Socket sslSocket(String hostname, int port, X509Certificate... trustedCerts) {
    try {
      SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
      sslContext.init(null, new TrustManager[] {Jsse.trustManagerFromCertificates(trustedCerts)}, new SecureRandom());
      // createSocket connects to the host at once; the TLS handshake itself happens later, on
      // first I/O.
      return sslContext.getSocketFactory().createSocket(hostname, port);
    } catch (Exception e) {
      throw new TunnelException("could not create ssl socket", e);
    }
  }

  /**
   * A key manager is added only when both the key and the chain are non-null, and a trust manager
   * only when trustedCerts is non-null. For any null array, SSLContext.init falls back to the
   * installed provider defaults.
   */
  public static Socket sslSocket(String hostname, int port, PrivateKey privateKey, X509Certificate[] certChain,
                                 X509Certificate[] trustedCerts) {
    try {

      SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

      KeyManager[] keyManager = null;
      if (privateKey != null && certChain != null) {
        keyManager = new KeyManager[] {Jsse.keyManager(privateKey, certChain)};
      }

      TrustManager[] trustManager = null;
      if (trustedCerts != null) {
        trustManager = new TrustManager[] {Jsse.trustManagerFromCertificates(trustedCerts)};
      }

      sslContext.init(keyManager, trustManager, new SecureRandom());
      return sslContext.getSocketFactory().createSocket(hostname, port);
    } catch (Exception e) {
      throw new TunnelException("could not create ssl socket", e);
    }
  }


}
