/*
 * Immutable description of where a TCP tunnel session connects: remote host and port, whether to
 * present the client's own key, the TLS credentials, and an inactivity limit that falls back to
 * Config.tcpTunnelSessionMaxInactivityPeriod when none is given. equals() and hashCode() use the
 * same four fields and leave the inactivity period out.
 */
package com.ibm.bi.crypto.tunnel.tcp;

import com.ibm.bi.crypto.tunnel.Config;
import com.ibm.bi.crypto.tunnel.TlsCredentials;
import com.ibm.bi.crypto.tunnel.TunnelSessionParams;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class TcpTunnelSessionParams implements TunnelSessionParams {

    private final String remoteHostname;
    private final int remotePort;
    private final boolean enableMutualAuth;
    private final TlsCredentials tlsCredentials;
    private final long maxInactivityPeriod;

    public TcpTunnelSessionParams(String remoteHostname, int remotePort, boolean enableMutualAuth,
                                  TlsCredentials tlsCredentials) {
        // Passing null selects the configured default inactivity period.
        this(remoteHostname, remotePort, enableMutualAuth, tlsCredentials, null);
    }

    public TcpTunnelSessionParams(String remoteHostname, int remotePort, boolean enableMutualAuth,
                                  TlsCredentials tlsCredentials, Long maxInactivityPeriod){

        Objects.requireNonNull(remoteHostname, "remote hostname should not be null");
        Objects.requireNonNull(remotePort, "remote port should not be null");
        Objects.requireNonNull(tlsCredentials, "TLS credentials should not be null");

        this.remoteHostname = remoteHostname;
        this.remotePort = remotePort;
        this.enableMutualAuth = enableMutualAuth;
        this.tlsCredentials = tlsCredentials;

        // A null period means the shared configured default; any explicit value, zero included, is
        // kept as given.
        if (maxInactivityPeriod == null)
            this.maxInactivityPeriod = Config.tcpTunnelSessionMaxInactivityPeriod;
        else
            this.maxInactivityPeriod = maxInactivityPeriod;
    }

    @Override
    public String remoteHostname() {
        return remoteHostname;
    }

    @Override
    public int remotePort() {
        return remotePort;
    }

    @Override
    public boolean enableMutualAuth() {
        return enableMutualAuth;
    }

    @Override
    public TlsCredentials tlsCredentials() {
        return tlsCredentials;
    }

    @Override
    public long maxInactivityPeriod() {
        return maxInactivityPeriod;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (obj.getClass() != getClass()) {
            return false;
        }
        TcpTunnelSessionParams rhs = (TcpTunnelSessionParams) obj;
        // Two params that differ only in maxInactivityPeriod are equal and hash alike, so a set or
        // map keyed by params treats them as one entry.
        return new EqualsBuilder()
            .append(remoteHostname, rhs.remoteHostname)
            .append(remotePort, rhs.remotePort)
            .append(enableMutualAuth, rhs.enableMutualAuth)
            .append(tlsCredentials, rhs.tlsCredentials)
            .isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals() so the two stay consistent.
        return new HashCodeBuilder().append(remoteHostname).append(remotePort).append(enableMutualAuth)
            .append(tlsCredentials).toHashCode();
    }

    @Override
    public String toString() {
        // Shows only the credentials' hash code, so no key or certificate content appears in the
        // text.
        return new ToStringBuilder(this)
            .append("remoteHostname", remoteHostname)
            .append("remotePort", remotePort)
            .append("enableMutualAuth", enableMutualAuth)
            .append("tlsCredentials", tlsCredentials.hashCode())
            .toString();
    }
}
