/*
 * Holds and returns the connection set it was given without copying it, so a status built from a
 * session's shared set tracks later changes.
 */
package com.ibm.bi.crypto.tunnel.tcp;

import com.ibm.bi.crypto.tunnel.TunnelSessionStatus;

import java.util.Set;

public class TcpTunnelSessionStatus implements TunnelSessionStatus {

    private final Set<TcpTunnelConnection> connections;

    public TcpTunnelSessionStatus(Set<TcpTunnelConnection> connections) {
        this.connections = connections;
    }

    public Set<TcpTunnelConnection> connections() {
        return connections;
    }

}
