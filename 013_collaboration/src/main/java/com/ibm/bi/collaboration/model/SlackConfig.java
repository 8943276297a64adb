package com.ibm.bi.collaboration.model;

import com.ibm.bi.collaboration.utilities.Utils;
import com.ibm.bi.json.JsonObject;

import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stored Slack provider configuration. The workspace URL is always kept lower-cased.
 */
public class SlackConfig {

	private String id;
	private String type;
	private String name;
	private String workspaceUrl;
	private String clientId;
	private String clientSecret;

	public SlackConfig(JsonObject config) {
		this.id = config.getString("_id");
		this.type = config.getString("_type");
		this.name = config.getString("name");
		// Goes through the setter so the URL is lower-cased here too.
		setWorkspaceUrl(config.getString("workspaceUrl"));
		this.clientId = config.getString("clientId");
		this.clientSecret = config.getString("clientSecret");
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getWorkspaceUrl() {
		return workspaceUrl;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * Hash of client id and client secret. Changes whenever the id/secret change.
	 * @return tag representing the client id and secret.
	 */
	public String getTag() {
		// Joined with a space before hashing. For example, id "abc" and secret "s3" hash the text
		// "abc s3". A null part hashes as "null".
		return DigestUtils.sha1Hex(clientId + " " + clientSecret);
	}

	public void setWorkspaceUrl(String workspaceUrl) {
		// A null URL is ignored and leaves the previous value.
		if (workspaceUrl != null) {
			this.workspaceUrl = workspaceUrl.toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Digest of workspace URL.
	 * @return workspace id based on stable workspace URL digest.
	 */
	public String getWorkspaceId() {
		// Because of lower-casing, URLs that differ only in case give the same workspace id.
		return Utils.digest(workspaceUrl);
	}

}
