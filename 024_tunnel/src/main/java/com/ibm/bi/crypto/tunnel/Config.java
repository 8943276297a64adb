/*
 * Reads two tunnel settings from environment variables once, when the class is initialised. If a
 * variable is missing or not a number, its default applies: 30 minutes (1,800,000 ms) of
 * inactivity, or a 4000-byte buffer.
 */
package com.ibm.bi.crypto.tunnel;

import java.util.concurrent.TimeUnit;

public class Config {

  public static Long tcpTunnelSessionMaxInactivityPeriod;
  public static Integer tcpTunnelConnectionBufferSize;

  static {
    try {
      // A missing variable makes getenv return null, which parseLong rejects, so the catch is
      // reached and the default below is used.
      tcpTunnelSessionMaxInactivityPeriod =
          Long.parseLong(System.getenv("tunnel.tcp.tcpTunnelSessionMaxInactivityPeriod"));
    } catch (Exception e) {
      // SWALLOWING..
    }
    if (tcpTunnelSessionMaxInactivityPeriod == null) {
      tcpTunnelSessionMaxInactivityPeriod = TimeUnit.MINUTES.toMillis(30);
    }


    try {
      tcpTunnelConnectionBufferSize =
          Integer.parseInt(System.getenv("tunnel.tcp.tcpTunnelConnectionBufferSize"));
    } catch (Exception e) {
      // SWALLOWING..
    }
    if (tcpTunnelConnectionBufferSize == null) {
      tcpTunnelConnectionBufferSize = 4000;
    }

  }


}
