package com.ibm.bi.flipper.jgroups;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jgroups.JChannel;
import org.jgroups.auth.MD5Token;
import org.jgroups.protocols.AUTH;
import org.jgroups.protocols.FD_ALL;
import org.jgroups.protocols.FRAG2;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.MFC;
import org.jgroups.protocols.PDC;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.jgroups.util.DefaultSocketFactory;
import org.jgroups.util.ExtendedUUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the JGroups channel of a flipper member: TCP (over SSL when an SSLContextFactory is
 * given) with TCPPING discovery of the given peers, a persistent discovery cache, membership
 * authenticated by the group password, and PreferCMMembershipPolicy so preferred members lead.
 * Each build reads the SSL context again and returns a new, unconnected channel.
 */
public class ChannelFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ChannelFactory.class);

    private InetAddress bindAddress;
    private int bindPort;
    private String hostName;
    private List<InetSocketAddress> peers = new ArrayList<>();
    private String groupPassword;
    private SSLContextFactory sslContextFactory;
    private File discoveryCacheFolder;
    private boolean preferredLeader;
    private String name;

    public ChannelFactory bindTo(InetAddress bindAddress, int bindPort) {
        this.bindAddress = bindAddress;
        this.bindPort = bindPort;
        return this;
    }

    /**
     * The host name other members reach this one at; with the bind port it is put into this
     * member's address, so members can cache each other as discovery peers.
     */
    public ChannelFactory withHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public ChannelFactory withPeers(List<InetSocketAddress> peers) {
        this.peers = peers;
        return this;
    }

    public ChannelFactory withGroupPassword(String groupPassword) {
        this.groupPassword = groupPassword;
        return this;
    }

    /**
     * @param sslContextFactory null for plain TCP
     */
    public ChannelFactory withSSLContextFactory(SSLContextFactory sslContextFactory) {
        this.sslContextFactory = sslContextFactory;
        return this;
    }

    public ChannelFactory withDiscoveryCacheFolder(File discoveryCacheFolder) {
        this.discoveryCacheFolder = discoveryCacheFolder;
        return this;
    }

    public ChannelFactory asPreferredLeader(Boolean preferredLeader) {
        this.preferredLeader = Boolean.TRUE.equals(preferredLeader);
        return this;
    }

    /**
     * @param name the member's base URL, its logical name in the group
     */
    public ChannelFactory withName(String name) {
        this.name = name;
        return this;
    }

    public JChannel build() throws Exception {
        TCP tcp = new TCP();
        tcp.setBindAddress(bindAddress);
        tcp.setBindPort(bindPort);
        // only the configured port, which is the one other members are told about
        tcp.setPortRange(0);
        if (sslContextFactory != null) {
            SSLContext sslContext = sslContextFactory.getSSLContext();
            tcp.setSocketFactory(new SSLSocketFactory(sslContext, sslContextFactory.getSupportedProtocols(),
                    sslContextFactory.getSupportedCipherSuites(sslContext)));
        }

        PDC pdc = new PDC();
        pdc.setValue("cache_dir", discoveryCacheFolder.getAbsolutePath());

        TCPPING tcpping = new TCPPING();
        tcpping.setPortRange(0);
        tcpping.initialHosts(peers);

        AUTH auth = new AUTH();
        auth.setAuthToken(new MD5Token(groupPassword, "SHA"));

        GMS gms = new GMS();
        gms.setMembershipChangePolicy(new PreferCMMembershipPolicy());

        JChannel channel = new JChannel(tcp, pdc, tcpping, new MERGE3(), new FD_ALL(), new VERIFY_SUSPECT(),
                new NAKACK2(), new UNICAST3(), new STABLE(), auth, gms, new MFC(), new FRAG2());
        channel.name(name);
        channel.addAddressGenerator(() -> {
            ExtendedUUID addr = ExtendedUUID.randomUUID(name)
                    .put(Addressing.LOGICAL_NAME, name.getBytes())
                    .put(Addressing.HOST_NAME, hostName.getBytes())
                    .put(Addressing.HOST_PORT, Integer.toString(bindPort).getBytes());
            if (preferredLeader) {
                addr.setFlag(PreferCMMembershipPolicy.PREFERRED);
            }
            return addr;
        });
        LOG.debug("built channel {} bound to {}:{}, ssl: {}, peers: {}", name, bindAddress, bindPort,
                sslContextFactory != null, peers);
        return channel;
    }

    /**
     * @param peers host:port pairs separated by commas, e.g. "h1:9301,h2:9301"
     */
    public static Collection<InetSocketAddress> makePeerList(String peers) {
        List<InetSocketAddress> result = new ArrayList<>();
        for (String peer : StringUtils.split(StringUtils.defaultString(peers), ',')) {
            peer = peer.trim();
            if (!peer.isEmpty()) {
                int colon = peer.lastIndexOf(':');
                result.add(new InetSocketAddress(peer.substring(0, colon), Integer.parseInt(peer.substring(colon + 1))));
            }
        }
        return result;
    }

    /**
     * The sockets of the TCP transport, made by the given SSL context with its protocols and
     * cipher suites.
     */
    static class SSLSocketFactory extends DefaultSocketFactory {
        private final SSLContext sslContext;
        private final String[] protocols;
        private final String[] cipherSuites;

        SSLSocketFactory(SSLContext sslContext, String[] protocols, String[] cipherSuites) {
            this.sslContext = sslContext;
            this.protocols = protocols;
            this.cipherSuites = cipherSuites;
        }

        @Override
        public Socket createSocket(String service_name) throws IOException {
            SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
            if (!ArrayUtils.isEmpty(protocols)) {
                socket.setEnabledProtocols(protocols);
            }
            if (!ArrayUtils.isEmpty(cipherSuites)) {
                socket.setEnabledCipherSuites(cipherSuites);
            }
            return socket;
        }

        @Override
        public ServerSocket createServerSocket(String service_name) throws IOException {
            SSLServerSocket socket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
            if (!ArrayUtils.isEmpty(protocols)) {
                socket.setEnabledProtocols(protocols);
            }
            if (!ArrayUtils.isEmpty(cipherSuites)) {
                socket.setEnabledCipherSuites(cipherSuites);
            }
            return socket;
        }
    }
}
