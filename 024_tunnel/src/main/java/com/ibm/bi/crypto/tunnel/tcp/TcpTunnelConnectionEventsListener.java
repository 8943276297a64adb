/*
 * Notified by TcpTunnelConnection after it has closed both of its sockets.
 */
package com.ibm.bi.crypto.tunnel.tcp;

public interface TcpTunnelConnectionEventsListener {

  void onConnectionClose(TcpTunnelConnection tcpTunnelConnection);

}
