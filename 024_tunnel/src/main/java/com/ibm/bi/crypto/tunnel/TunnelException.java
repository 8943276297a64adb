/*
 * Unchecked wrapper used by socket, connection and session code to report failures.
 */
package com.ibm.bi.crypto.tunnel;

public class TunnelException extends RuntimeException {

  public TunnelException(Exception e) {
    super(e);
  }

  public TunnelException(String message, Throwable cause) {
    super(message, cause);
  }

}
