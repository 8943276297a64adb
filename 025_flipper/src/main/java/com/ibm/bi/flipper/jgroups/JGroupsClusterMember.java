/*
 * Joins a JGroups group and turns the channel's callbacks into ClusterEventListener calls. open
 * registers this object as the channel's receiver and then connects, so viewAccepted and receive
 * run on JGroups threads while callers read getLeaderInfo and add listeners from their own. The
 * newest LeaderInfo is kept in a volatile field and is null until the first view arrives.
 * sendMessageToGroup and receive share a UTF-8 text format, and close leaves the group by closing
 * the channel.
 */
package com.ibm.bi.flipper.jgroups;

import com.ibm.bi.flipper.core.ClusterEventListener;
import com.ibm.bi.flipper.core.ClusterMember;
import com.ibm.bi.flipper.core.LeaderInfo;
import com.ibm.bi.flipper.json.Jsonifiers;
import com.ibm.json.java.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A member of the flipper group on a JGroups channel. Every new view yields a LeaderInfo (the
 * first member of the view leads), passed to the listeners; "updated:" messages from the leader
 * become onLeaderRepoChange, or onLeaderHeadReport when they carry the leader's head hash.
 */
public class JGroupsClusterMember extends ReceiverAdapter implements ClusterMember {

    private static final Logger LOG = LoggerFactory.getLogger(JGroupsClusterMember.class);

    private final String baseUrl;
    private final JChannel channel;
    private final String clusterName;
    /**
     * Copy-on-write, so callbacks that iterate on JGroups threads see a snapshot while
     * addClusterEventListener adds, with no ConcurrentModificationException.
     */
    private final List<ClusterEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written by viewAccepted on a JGroups thread and read by any caller of getLeaderInfo;
     * volatile makes the newest view's value visible to them.
     */
    private volatile LeaderInfo leaderInfo;

    public JGroupsClusterMember(String baseUrl, JChannel channel, String clusterName) {
        this.baseUrl = baseUrl;
        this.channel = channel;
        this.clusterName = clusterName;
    }

    @Override
    public void open() throws Exception {
        LOG.info("{} joining group {}", baseUrl, clusterName);
        // The receiver is set before connect so that the view installed while connecting reaches
        // viewAccepted; the tests read getLeaderInfo right after open.
        channel.setReceiver(this);
        channel.connect(clusterName);
    }

    @Override
    public void addClusterEventListener(ClusterEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void viewAccepted(View view) {
        LOG.info("new view of group {}: {}", clusterName, view);
        // The channel's own address lets the LeaderInfo tell whether this member is the leader.
        LeaderInfo newLeaderInfo = LeaderInfo.makeLeaderInfo(view, channel.getAddress());
        leaderInfo = newLeaderInfo;
        LOG.info("{}", newLeaderInfo);
        for (ClusterEventListener listener : listeners) {
            listener.onMembershipChange(newLeaderInfo);
        }
    }

    @Override
    public void receive(Message msg) {
        // Decodes only the message's slice of the raw buffer (offset and length) as UTF-8, the
        // charset sendMessageToGroup encodes with; text without the update prefix is ignored.
        String message = new String(msg.getRawBuffer(), msg.getOffset(), msg.getLength(), StandardCharsets.UTF_8);
        LOG.debug("received message '{}' from {}", message, msg.getSrc());
        if (message.startsWith(REPO_UPDATE_MSG)) {
            String head = message.substring(REPO_UPDATE_MSG.length());
            for (ClusterEventListener listener : listeners) {
                // The text after the prefix decides the event: nothing left means
                // onLeaderRepoChange, anything else is a head hash, so the prefix followed by
                // "abc" gives onLeaderHeadReport("abc").
                if (head.isEmpty()) {
                    listener.onLeaderRepoChange();
                } else {
                    listener.onLeaderHeadReport(head);
                }
            }
        }
    }

    @Override
    public void sendMessageToGroup(String message) throws Exception {
        // A null destination sends to the whole group; the single-member test shows the sender
        // receives its own message too.
        channel.send(new Message(null, message.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public LeaderInfo getLeaderInfo() {
        return leaderInfo;
    }

    @Override
    public JSONObject getClusterDescription() {
        JSONObject result = new JSONObject();
        result.put("clusterName", clusterName);
        result.put("baseUrl", baseUrl);
        // The address and the view are null before the channel has connected, so those entries are
        // added only when present.
        if (channel.getAddress() != null) {
            result.put("self", Jsonifiers.fromAddress(channel.getAddress()));
        }
        View view = channel.getView();
        if (view != null) {
            result.put("viewId", view.getViewId().toString());
            result.put("members", Jsonifiers.fromAddressList(view.getMembers()));
        }
        return result;
    }

    @Override
    public void close() {
        LOG.info("{} leaving group {}", baseUrl, clusterName);
        channel.close();
    }
}
