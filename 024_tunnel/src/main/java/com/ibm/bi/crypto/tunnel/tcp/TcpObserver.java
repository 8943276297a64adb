/*
 * Receives each forwarded chunk, as a buffer range, before it is written.
 */
package com.ibm.bi.crypto.tunnel.tcp;

import java.io.IOException;

public interface TcpObserver {

  void observe(byte[] buffer, int start, int count) throws IOException;

}
