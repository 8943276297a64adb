package com.ibm.bi.crypto.tunnel;

/**
 * A tunnel session is a logical object holding and managing the tunneling of connections.
 */
public interface TunnelSession extends AutoCloseable {

  /**
   * @return the hostname to which this end of the tunnel session is bound.
   */
  String localHostname();

  /**
   * @return the port to which this end of the tunnel session is bound.
   */
  int localPort();

  /**
   * A session is considered to be active when it has at least one active connection.
   * 
   * @return a value indicating whether this tunnel is with active, tunneling connections at
   *         present.
   */
  boolean isActive();

  /**
   * Check whether this tunnel session is closed or not.
   * 
   * @return boolean value indicating session connection status (true - session closed, false -
   *         session open)
   */
  boolean isClosed();

  /**
   * TunnelSessionStatus declares no members, so callers need the concrete type to read anything
   * from the returned status.
   */
  TunnelSessionStatus status();

}
