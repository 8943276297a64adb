/*
 * Marker interface with no members, returned by TunnelSession.status().
 */
package com.ibm.bi.crypto.tunnel;

public interface TunnelSessionStatus {

}
