/*
 * Called by forwarders to end a whole connection or only one direction of it.
 */
package com.ibm.bi.crypto.tunnel.tcp;

public interface ConnectionTerminationHandler {

  void terminateConnection();

  void terminateHalfConnection();
}
