/*
 * Runs real JGroups channels on the loopback address with plain TCP. Each member gets a free port,
 * its own discovery cache folder under the temporary directory, and the first member's host and
 * port as its only TCPPING peer. Events are recorded as strings by Recorder, and conditions that
 * depend on the group settling are polled by await.
 */
package com.ibm.bi.flipper.jgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.flipper.core.ClusterEventListener;
import com.ibm.bi.flipper.core.ClusterMember;
import com.ibm.bi.flipper.core.GroupMember;
import com.ibm.bi.flipper.core.LeaderInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jgroups.JChannel;
import org.jgroups.protocols.pbcast.GMS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Leader election and update announcements of the flipper group on real JGroups channels
 * (loopback, plain TCP).
 */
class JGroupsClusterMemberTest {

    @TempDir
    Path tmp;

    /**
     * Binding port 0 lets the system pick a free port, which is read and then released for a
     * channel to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private JChannel channel(String name, int port, List<InetSocketAddress> peers, boolean preferred, String password)
            throws Exception {
        return new ChannelFactory()
                .bindTo(InetAddress.getLoopbackAddress(), port)
                .withHostName("localhost")
                .withPeers(peers)
                .withGroupPassword(password)
                .withSSLContextFactory(null)
                .withDiscoveryCacheFolder(tmp.resolve(name.replaceAll("\\W", "")).toFile())
                .asPreferredLeader(preferred)
                .withName(name)
                .build();
    }

    private JGroupsClusterMember member(String name, int port, List<InetSocketAddress> peers, boolean preferred,
            String password) throws Exception {
        return new JGroupsClusterMember(name, channel(name, port, peers, preferred, password), "flipper-test");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails with "timed out" once 20 seconds have passed.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    /** Records cluster events as text. */
    static class Recorder implements ClusterEventListener {
        /**
         * Synchronized, because listener calls come from JGroups threads while the test reads the
         * list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onMembershipChange(LeaderInfo leaderInfo) {
            events.add("view:" + leaderInfo.getLeaderBaseUrl());
        }

        @Override
        public void onLeaderRepoChange() {
            events.add("changed");
        }

        @Override
        public void onLeaderHeadReport(String leaderHeadHash) {
            events.add("head:" + leaderHeadHash);
        }
    }

    @Test
    void singleMemberLeadsAndReceivesUpdateAnnouncements() throws Exception {
        int port = freePort();
        // The only member lists itself as its peer.
        List<InetSocketAddress> peers = new ArrayList<>(ChannelFactory.makePeerList("localhost:" + port));
        Recorder recorder = new Recorder();
        try (JGroupsClusterMember self = member("https://a:9300", port, peers, false, "pw")) {
            self.addClusterEventListener(recorder);
            self.open();

            LeaderInfo leaderInfo = self.getLeaderInfo();
            assertTrue(leaderInfo.isSelfIsLeader());
            assertEquals("https://a:9300", leaderInfo.getLeaderBaseUrl());
            // The group member comes from the host name and bind port the channel put into the
            // address: "localhost" and the chosen port.
            assertEquals(Arrays.asList(new GroupMember("localhost", port)), leaderInfo.getGroupMembers());

            // The bare prefix yields "changed" and the prefix followed by "abc" yields "head:abc",
            // both delivered back to the sender.
            self.sendMessageToGroup(ClusterMember.REPO_UPDATE_MSG);
            self.sendMessageToGroup(ClusterMember.REPO_UPDATE_MSG + "abc");
            // Three events: the view from open plus the two messages.
            await(() -> recorder.events.size() == 3);
            assertEquals(Arrays.asList("view:https://a:9300", "changed", "head:abc"), recorder.events);
        }
    }

    @Test
    void preferredMemberLeadsAndPasswordGuardsTheGroup() throws Exception {
        int portA = freePort();
        int portB = freePort();
        int portC = freePort();
        // All three members use A's port as their only peer, so B and C find the group through A.
        List<InetSocketAddress> peers = new ArrayList<>(ChannelFactory.makePeerList("localhost:" + portA));
        JChannel wrongPassword = channel("https://c:9300", portC, peers, false, "wrong");
        // its rejected joins are retried 10 times by default
        ((GMS) wrongPassword.getProtocolStack().findProtocol(GMS.class)).setMaxJoinAttempts(1);
        try (JGroupsClusterMember a = member("https://a:9300", portA, peers, false, "pw");
                JGroupsClusterMember b = member("https://b:9300", portB, peers, true, "pw");
                JGroupsClusterMember c = new JGroupsClusterMember("https://c:9300", wrongPassword, "flipper-test")) {
            a.open();
            // A is alone, so it leads.
            assertTrue(a.getLeaderInfo().isSelfIsLeader());

            b.open();
            // Waits until A sees both members and B has had its first view.
            await(() -> a.getLeaderInfo().getGroupSize() == 2 && b.getLeaderInfo() != null);
            // B leads although A joined first, because B's channel was built as preferred leader.
            assertEquals("https://b:9300", a.getLeaderInfo().getLeaderBaseUrl());
            assertFalse(a.getLeaderInfo().isSelfIsLeader());
            assertTrue(b.getLeaderInfo().isSelfIsLeader());
            assertEquals(2, b.getLeaderInfo().getGroupMembers().size());

            // a member with another password is not let in: it ends up alone
            c.open();
            // After its single rejected join, C ends up in a group of its own, and A still sees
            // two members.
            assertEquals(1, c.getLeaderInfo().getGroupSize());
            assertEquals(2, a.getLeaderInfo().getGroupSize());
        }
    }
}
