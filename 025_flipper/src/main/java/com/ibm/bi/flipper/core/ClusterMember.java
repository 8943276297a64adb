package com.ibm.bi.flipper.core;

import com.ibm.json.java.JSONObject;

/**
 * Being AutoCloseable, an instance can be managed by try-with-resources. Update announcements
 * start with REPO_UPDATE_MSG and may carry more text after it, so match on the prefix.
 */
public interface ClusterMember extends AutoCloseable {

	/**
	 * Prefix of the message announcing a repository update.
	 */
	public static final String REPO_UPDATE_MSG="updated:";

	/**
	 * Allow the implementation to open any communications it requires.
	 * @throws Exception 
	 */
	public void open() throws Exception;

	/**
	 * Allows the caller to register for cluster event callbacks
	 * 
	 * @param listener
	 */
	public void addClusterEventListener(ClusterEventListener listener);

	/**
	 *  Sends a message to everyone in the cluster
	 *  
	 * @param message
	 * @throws Exception 
	 */
	public void sendMessageToGroup(String message) throws Exception;

	/**
	 * get the last known view of the cluster, also indicates who the leader is
	 * @return
	 */
	public LeaderInfo getLeaderInfo();

	/**
	 * returns json that describes the nodes in the cluster
	 * @return
	 */
	public JSONObject getClusterDescription();
	
}
