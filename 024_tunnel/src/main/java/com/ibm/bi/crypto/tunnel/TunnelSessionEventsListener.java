/*
 * Callbacks for a session closing, becoming active or going inactive; the Tunnels cache entry uses
 * the last two to time inactivity.
 */
package com.ibm.bi.crypto.tunnel;

public interface TunnelSessionEventsListener {

  void onSessionClose(TunnelSession closedTunnelSession);

  void onSessionActivate(TunnelSession activatedTunnelSession);

  void onSessionDeactivate(TunnelSession deactivatedTunnelSession);
}
