/*
 * Settings for opening a tunnel session: remote endpoint, mutual-auth flag, TLS credentials and
 * inactivity limit.
 */
package com.ibm.bi.crypto.tunnel;

public interface TunnelSessionParams {

  String remoteHostname();

  int remotePort();

  boolean enableMutualAuth();

  TlsCredentials tlsCredentials();

  long maxInactivityPeriod();
}
