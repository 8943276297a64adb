package com.ibm.bi.flipper.core;

/**
 * Registered on a ClusterMember through addClusterEventListener to receive membership and leader
 * repository events.
 */
public interface ClusterEventListener {

	/**
	 * the cluster has detected a membership change
	 * @param leaderInfo
	 */
	public void onMembershipChange(LeaderInfo leaderInfo);
	
	/**
	 * the repository in the leader node has changed. Followers must pull changes from the leader.
	 */
	public void onLeaderRepoChange();
	
	/**
	 * the leader node has submitted its latest commit hash.
	 * this allows followers to check whether their local repo matches the leader's.
	 * @param leaderHeadHash
	 */
	public void onLeaderHeadReport(String leaderHeadHash);
}
