package com.ibm.bi.collaboration.model;

import com.ibm.bi.json.JsonObject;

/**
 * A stored Slack access token with its tag, workspace and timestamp.
 */
public class SlackToken {

	private String token;
	private String tag;
	private String workspaceUrl;
	private String workspaceName;
	private long timestamp;

	/**
	 * Construct {@link SlackToken} object from JSON.
	 * @param tokenJson token JSON
	 */
	public SlackToken(JsonObject tokenJson) {
		// Null JSON yields all-null fields and a timestamp of 0.
		if (tokenJson != null) {
			this.token = tokenJson.getString("token");
			this.tag = tokenJson.getString("tag");
			this.workspaceUrl = tokenJson.getString("workspaceUrl");
			this.workspaceName = tokenJson.getString("workspaceName");

			// A missing timestamp leaves 0.
			if (tokenJson.containsKey("timestamp")) {
				this.timestamp = tokenJson.getLong("timestamp");
			}
		}
	}

	/**
	 * Construct {@link SlackToken} object.
	 * @param token access token
	 * @param tag token tag
	 * @param workspaceUrl workspace URL
	 * @param workspaceName workspace name
	 * @param timestamp timestamp
	 */
	public SlackToken(String token, String tag, String workspaceUrl, String workspaceName, long timestamp) {
		this.token = token;
		this.tag = tag;
		this.workspaceUrl = workspaceUrl;
		this.workspaceName = workspaceName;
		this.timestamp = timestamp;
	}

	/**
	 * Get access token.
	 * @return access token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Get token tag.
	 * @return token tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Get workspace URL.
	 * @return workspace URL
	 */
	public String getWorkspaceUrl() {
		return workspaceUrl;
	}

	/**
	 * Get workspace name.
	 * @return workspace name
	 */
	public String getWorkspaceName() {
		return workspaceName;
	}

	/**
	 * Get timestamp.
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Get token as JSON.
	 * @return access token JSON
	 */
	public JsonObject toJson() {
		// Writes the same keys the JSON constructor reads, so a round trip keeps every field.
		JsonObject json = new JsonObject();
		json.set("token", token);
		json.set("tag", tag);
		json.set("workspaceUrl", workspaceUrl);
		json.set("workspaceName", workspaceName);
		// Always written, even when 0, so the JSON constructor reads it back unchanged.
		json.set("timestamp", timestamp);
		return json;
	}

}
