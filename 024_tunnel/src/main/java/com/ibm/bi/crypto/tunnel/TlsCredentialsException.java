/*
 * Checked exception, with message and cause, for when TLS credentials cannot be supplied.
 */
package com.ibm.bi.crypto.tunnel;

public class TlsCredentialsException extends Exception {

  public TlsCredentialsException(String message, Throwable cause) {
    super(message, cause);
  }

}
