/*
 * Builds a snapshot of the cluster view for this node, held in final fields: the leader's base
 * URL, whether this node leads, the group size, this node's index among the view's members and
 * those members as GroupMember values. makeLeaderInfo picks the source. If a forced leader URL is
 * set, from the CA_FLIPPER_FORCED_LEADER system property or setForcedLeaderUrl, that URL is the
 * leader, and a node leads only when its logical name equals it. Otherwise the first member of the
 * JGroups view leads, and its URL comes from the "ln" entry of its address.
 */
package com.ibm.bi.flipper.core;

import com.ibm.bi.flipper.jgroups.Addressing;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jgroups.Address;
import org.jgroups.View;
import org.jgroups.util.ExtendedUUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeaderInfo {
	
	/**
	 * The property is read once, when the class loads; setForcedLeaderUrl can replace it because
	 * the field is not final.
	 */
	private static String FORCED_LEADER_URL = System.getProperty("CA_FLIPPER_FORCED_LEADER");
	
	private static final boolean leaderIsForced() {
		// Both null and "" count as not forced.
		return StringUtils.isNotEmpty(FORCED_LEADER_URL);		
	}
	
	// overrides the forced leader URL
	static void setForcedLeaderUrl(String forcedLeaderUrl) {
		FORCED_LEADER_URL = forcedLeaderUrl;
	}

	private final static Logger LOG = LoggerFactory.getLogger(LeaderInfo.class);

	private final String leaderBaseUrl;
	private final boolean selfIsLeader;
	private final int groupSize;
	private final int positionInGroup;
	private final List<GroupMember> groupMembers;
	
	public static LeaderInfo makeLeaderInfo(View view, Address self) {
		
		return leaderIsForced()?
				makeSelfLeaderInfo(view, self) : makeLeaderInfoFromView(view, self);
	}
	
	static LeaderInfo makeSelfLeaderInfo(View view, Address self) {
		LOG.debug("leader is forced to: {}",FORCED_LEADER_URL);			
		List<Address> members = view.getMembers();

		// indexOf gives -1 when this node is not in the view's member list.
		int position = members.indexOf(self);

		List<GroupMember> groupMembers = Addressing.makeMemberList(members);
		
		String selfURL = Addressing.logicalNameFromAddr(self);
		
		// The match must be exact. Under forcing, leadership does not depend on the node's place
		// in the view.
		boolean selfIsLeader = FORCED_LEADER_URL.equals(selfURL);
		
		if (selfIsLeader) {
			LOG.debug("this node {} matches the forced leader {} so is the forced leader.",selfURL,FORCED_LEADER_URL);
		}
		else {
			LOG.debug("this node {} does not match the forced leader {} so is NOT the forced leader.",selfURL,FORCED_LEADER_URL);
		}
		
		return new LeaderInfo(FORCED_LEADER_URL, selfIsLeader, members.size(), position, groupMembers);
	}
	
	private static LeaderInfo makeLeaderInfoFromView(View view, Address self) {
		List<Address> members = view.getMembers();
		// The view's first member is the leader, so every node that sees the same view agrees on
		// it. An empty member list throws here.
		Address leader = members.get(0);
		
		int position = members.indexOf(self);
		
		LOG.debug("leader addresses is {}", leader);
		
		// The leader's address must be an ExtendedUUID that carries an "ln" entry. The bytes are
		// turned into a String with the platform default charset.
		String leaderURL = new String(((ExtendedUUID) leader).get("ln"));
		
		LOG.debug("leader URL is {}",leaderURL);

		List<GroupMember> groupMembers = Addressing.makeMemberList(members);

		// This node leads when its own address is the view's first member.
		return new LeaderInfo(leaderURL, leader.equals(self), members.size(), position, groupMembers);
		
		
	}
	/**
	 * @return the groupMembers
	 */
	public List<GroupMember> getGroupMembers() {
		return groupMembers;
	}

	public LeaderInfo(String baseUrl, boolean selfIsLeader, int groupSize, int position, List<GroupMember> members) {
		this.leaderBaseUrl=baseUrl;
		this.selfIsLeader = selfIsLeader;
		this.groupSize=groupSize;
		this.positionInGroup=position;
		this.groupMembers = members;
	}

	public String getLeaderBaseUrl() {
		return leaderBaseUrl;
	}

	public boolean isSelfIsLeader() {
		return selfIsLeader;
	}
	
	public int getGroupSize() {
		return groupSize;
	}
	
	public int getPositionInGroup() {
		return positionInGroup;
	}
	
	@Override
	public String toString() {
		return String.format("LeaderInfo: selfisLeader: %b, leader base URL: %s, group size %d, position in group %d", selfIsLeader, leaderBaseUrl, groupSize, positionInGroup);
	}

}
