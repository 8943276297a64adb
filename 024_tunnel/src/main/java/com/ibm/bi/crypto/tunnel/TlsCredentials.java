/*
 * Supplies a private key, its certificate chain and the certificates to trust for TLS; each call
 * may throw TlsCredentialsException.
 */
package com.ibm.bi.crypto.tunnel;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface TlsCredentials {

  PrivateKey key() throws TlsCredentialsException;

  X509Certificate[] certificateChain() throws TlsCredentialsException;

  X509Certificate[] trustedCertificates() throws TlsCredentialsException;

}
