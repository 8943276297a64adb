/*
 * Collects one node's settings, validates them and assembles a FlipperModule. Each with- or as-
 * method stores a value and returns the builder for chaining. withBindAddress also resolves the
 * host at call time, trying loopback first, then an address matched by a system-property pattern,
 * then a plain name lookup. build runs check, creates a shared executor and a member cache, and
 * merges the configured peers with peers cached from earlier runs into the discovery list. It then
 * configures a ChannelFactory with that list and passes everything to the FlipperModule
 * constructor, along with a JSON description of the configuration. Every setter must be called
 * before build, because check rejects any value left unset.
 */
package com.ibm.bi.flipper.module;

import com.ibm.bi.flipper.exec.ExecutorServiceHelper;
import com.ibm.bi.flipper.exec.LockCheckerFactory;
import com.ibm.bi.flipper.jgroups.ChannelFactory;
import com.ibm.bi.flipper.jgroups.MemberCache;
import com.ibm.bi.flipper.jgroups.SSLContextFactory;
import com.ibm.bi.flipper.json.Jsonifiers;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.jgroups.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlipperModuleBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(FlipperModuleBuilder.class);

    /**
     * Raw comma-separated host:port text as given to withPeers; it is parsed only in build and
     * reported unchanged by describeConfiguration.
     */
    private String configuredPeerAddresses;
    private String gitreposDir;
    private String baseUrl;
    private String hostName;
    private InetAddress bindAddress;
    /**
     * Stays 0 until withBindAddress runs, and check rejects 0 as out of range.
     */
    private int jgroupsBindPort;
    /**
     * Boxed, like preferredLeader, so check can tell an unset flag (null) from false; build
     * unboxes ssl only after check has passed.
     */
    private Boolean ssl;
    private String groupPassword;
    private String groupName;
    private File discoveryCacheFolder;
    private Boolean preferredLeader;
    /**
     * Filled only by build; describeConfiguration iterates it, so it must not run before build has
     * set it.
     */
    private List<InetSocketAddress> groupMembersForDiscovery;

    /**
     * System property holding an address pattern; when it is set and non-blank, resolve prefers
     * the address it matches over looking up the bind name.
     */
    final static String JGROUPS_MATCHADDR = "com.ibm.bi.jgroups.matchaddress";

    public FlipperModuleBuilder() {}

    public FlipperModuleBuilder withBindAddress(String bindAddressStr, int bindPort) throws UnknownHostException {
        // hostName keeps the string as given and is later passed to the channel factory; if
        // resolve throws UnknownHostException, hostName is already updated but bindAddress and the
        // port are not.
        this.hostName = bindAddressStr;
        this.bindAddress = resolve(bindAddressStr);
        this.jgroupsBindPort = bindPort;
        LOG.debug("bind address: {}:{}", bindAddressStr, bindPort);
        return this;
    }

    private InetAddress resolve(String bindAddressStr) throws UnknownHostException {
        InetAddress addr;
        // Null is handled like "loopback", so withBindAddress(null, port) binds to loopback with
        // no lookup, and the match-address property is not consulted.
        if ("loopback".equals(bindAddressStr) || bindAddressStr == null) {
            addr = InetAddress.getLoopbackAddress();
        } else {
            // With the property set, a matched address wins, and the given name is used only when
            // matching yields null or fails.
            addr = this.getMatchedAddr();
            if (addr == null) {
                // An unresolvable name throws UnknownHostException, which propagates out of
                // withBindAddress.
                addr = InetAddress.getByName(bindAddressStr);
            }
        }
        LOG.info("Resolve host name '{}' to IP addr '{}'", bindAddressStr, (addr != null ? addr.getHostAddress() : "NULL"));
        return addr;
    }

    private InetAddress getMatchedAddr() {
        String matchaddrpat = System.getProperty(JGROUPS_MATCHADDR);
        if (!StringUtils.isBlank(matchaddrpat)) {
            LOG.info("System property '{}' is set to '{}', try to find the matched address.", JGROUPS_MATCHADDR,
                    matchaddrpat);
            try {
                InetAddress matchedaddr = getAddrByPattern(matchaddrpat);
                if (matchedaddr == null) {
                    LOG.error("Return NULL for match-address '{}'. ", matchaddrpat);
                    return null;
                }
                LOG.info("Return InetAddress with IP '{}' for match-address '{}'.", matchedaddr.getHostAddress(),
                        matchaddrpat);
                return matchedaddr;
            } catch (Exception e) {
                LOG.error("Return exception when try to get match-address.", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Protected, so a subclass can replace the JGroups pattern lookup.
     */
    protected InetAddress getAddrByPattern(String matchaddrpat) throws Exception {
        return Util.getAddressByPatternMatch(matchaddrpat);
    }

    public FlipperModuleBuilder withBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        LOG.debug("baseUrl: {}", baseUrl);
        return this;
    }

    public FlipperModuleBuilder withGitRepoBaseDir(String baseDir) {
        this.gitreposDir = baseDir;
        LOG.debug("git repo dir: {}", gitreposDir);
        return this;
    }

    public FlipperModuleBuilder withDiscoveryCacheFolder(File discoveryCacheFolder) {
        this.discoveryCacheFolder = discoveryCacheFolder;
        LOG.debug("jgroups discoveryCacheFolder: {}", discoveryCacheFolder);
        return this;
    }


    public FlipperModuleBuilder withSSL(boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public FlipperModuleBuilder asPreferredLeader(Boolean preferred) {
        this.preferredLeader = preferred;
        return this;
    }


    public FlipperModuleBuilder withGroupPassword(String groupPassword) {
        this.groupPassword = groupPassword;
        return this;
    }

    public FlipperModuleBuilder withGroupName(String groupName) {
        this.groupName = groupName;
        LOG.debug("TODO: Don't log this! groupName: {}", groupName);
        return this;
    }

    public FlipperModuleBuilder withPeers(String peers) {
        LOG.debug("peers: {}", peers);
        this.configuredPeerAddresses = peers;
        return this;
    }

    /**
     * Throws a plain Exception whose message is the name followed by " is required", e.g. "SSL is
     * required".
     */
    void notNullOrThrow(Object o, String name) throws Exception {
        if (o == null) {
            throw new Exception(name + " is required");
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so each call reports one problem.
     */
    void check() throws Exception {
        notNullOrThrow(configuredPeerAddresses, "peerAddresses");

        notNullOrThrow(ssl, "SSL");
        notNullOrThrow(gitreposDir, "gitreposDir");
        notNullOrThrow(baseUrl, "baseUrl");
        notNullOrThrow(bindAddress, "bindAddress");
        notNullOrThrow(groupName, "groupName");
        notNullOrThrow(groupPassword, "groupPassword");
        notNullOrThrow(discoveryCacheFolder, "discoveryCacheFolder");
        notNullOrThrow(preferredLeader, "preferredLeader");

        // Accepts 1 to 65535; the unset value 0, negatives and larger values such as 70000 are
        // rejected.
        if (jgroupsBindPort < 1 || jgroupsBindPort > 65535) {
            throw new Exception("jgroupsBindPort is out of range");
        }
    }

    public static SSLContextFactory makeSSLContextFactory() {
        return new SSLContextFactory() {
            @Override
            public SSLContext getSSLContext() {
                return JCAMCrypto.getSSLContext();
            }

            @Override
            public String[] getSupportedProtocols() {
                return JCAMCrypto.getSupportedProtocols();
            }

            @Override
            public String[] getSupportedCipherSuites(SSLContext sslContext) {
                return JCAMCrypto.getSupportedCipherSuites(sslContext);
            }
        };
    }

    public FlipperModule build() throws Exception {
        check();
        // With SSL off, the channel factory receives null instead of a context factory.
        SSLContextFactory sslContextFactory = ssl ? makeSSLContextFactory() : null;

        // This one executor is shared by the member cache, the module's sync agent and restart;
        // the lock checker is rooted at the git repos directory.
        ExecutorServiceHelper executorService = new ExecutorServiceHelper(Executors
                .newSingleThreadScheduledExecutor(), new LockCheckerFactory(new File(gitreposDir)));
        // The cache file is read synchronously here, before any channel exists, so peers saved by
        // earlier runs join discovery; a missing or unreadable file gives an empty list.
        MemberCache memberCache = new MemberCache(discoveryCacheFolder, "config_group_membership.cgm", executorService);
        groupMembersForDiscovery = makePeerList(configuredPeerAddresses, memberCache.getGroupMemberAddressList());

        ChannelFactory channelFactory = new ChannelFactory()
                .bindTo(bindAddress, jgroupsBindPort)
                .withHostName(hostName)
                .withPeers(groupMembersForDiscovery)
                .withGroupPassword(groupPassword)
                .withSSLContextFactory(sslContextFactory)
                .withDiscoveryCacheFolder(discoveryCacheFolder)
                .asPreferredLeader(preferredLeader)
                .withName(baseUrl);
        FlipperModule flipperModule = new FlipperModule(gitreposDir, baseUrl, channelFactory, groupName, executorService
                , memberCache);
        // describeConfiguration reads groupMembersForDiscovery, so it must follow the makePeerList
        // call above.
        flipperModule.setConfigDescription(describeConfiguration());
        return flipperModule;
    }

    /**
     * Use configured peers and any we have cached from previous runs
     * <p>
     * NOTE: these are not necessarily all the peers that will connect to us!  Remember that when we all start in
     * parallel we don't know anything about each other yet.
     *
     * @param configuredPeersString Hostname:port, comma-separated
     */
    static List<InetSocketAddress> makePeerList(String configuredPeersString
            , List<InetSocketAddress> cachedPeers) {
        // Configured peers come first, so they keep their positions when duplicates are removed
        // below.
        List<InetSocketAddress> configuredPeers = new ArrayList<>(ChannelFactory.makePeerList(configuredPeersString));
        LOG.info("configured group members for discovery: {}", StringUtils.join(configuredPeers, ", "));
        LOG.info("cached group members for discovery: {}", StringUtils.join(cachedPeers, ", "));
        List<InetSocketAddress> peers = new ArrayList<>(configuredPeers);
        peers.addAll(cachedPeers);
        // distinct keeps the first occurrence by InetSocketAddress.equals. For example, configured
        // a:7800 plus cached a:7800 and b:7800 gives a:7800, b:7800. A resolved and an unresolved
        // form of one host do not compare equal, so both can remain.
        peers = peers.stream().distinct().collect(Collectors.toList());
        LOG.info("distinct group members for discovery: {}", StringUtils.join(peers, ", "));
        return peers;
    }

    JSONObject describeConfiguration() {
        JSONObject result = new JSONObject();
        JSONArray peers = new JSONArray();
        // Each entry gets the peer's host string and port plus the InetAddress fields; an
        // unresolved peer has a null address, so it gets Jsonifiers' placeholder values.
        for (InetSocketAddress peer : groupMembersForDiscovery) {
            JSONObject peerj = new JSONObject();
            peerj.put("hostString", peer.getHostString());
            peerj.put("port", peer.getPort());
            peers.add(Jsonifiers.fromInetAddress(peer.getAddress(), peerj));
        }
        result.put("peersForDiscovery", peers);
        // This is the raw configured string, while peersForDiscovery holds the merged,
        // de-duplicated list.
        result.put("configuredPeers", configuredPeerAddresses);
        result.put("gitreposdir", gitreposDir);
        result.put("baseUrl", baseUrl);
        result.put("localJGroupsAddr", Jsonifiers.fromInetAddress(bindAddress));
        result.put("localJGroupsPort", jgroupsBindPort);
        result.put("groupName", groupName);
        return result;
    }

    /**
     * @return the resolved bind address
     */
    protected InetAddress getBindAddress() {
        // Null until withBindAddress has completed.
        return bindAddress;
    }

}
