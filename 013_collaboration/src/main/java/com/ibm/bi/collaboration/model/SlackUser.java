package com.ibm.bi.collaboration.model;

import com.ibm.bi.json.JsonObject;

/**
 * Immutable Slack user.
 */
public final class SlackUser {

	private final String id;
	private final String name;
	private final String displayName;
	private final String image;
	private final boolean isBot;
	private final boolean deleted;

	/**
	 * Construct Slack user from JSON.
	 *
	 * @param user user JSON
	 */
	public SlackUser(JsonObject user) {
		this.id = user.getString("id");
		this.name = user.getString("name");
		this.displayName = user.getString("displayName");
		this.image = user.getString("image");
		// Only a Boolean true counts; missing, null or a string such as "true" give false.
		this.isBot = Boolean.TRUE.equals(user.get("isBot"));
		this.deleted = Boolean.TRUE.equals(user.get("deleted"));
	}

	/**
	 * Construct Slack user.
	 *
	 * @param id user id
	 * @param name user name
	 * @param displayName user display name
	 * @param image user image URL
	 * @param isBot true if bot user
	 * @param deleted true if deleted user
	 */
	public SlackUser(String id, String name, String displayName, String image, boolean isBot, boolean deleted) {
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.image = image;
		this.isBot = isBot;
		this.deleted = deleted;
	}

	/**
	 * Get user id.
	 *
	 * @return user id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Get user name.
	 *
	 * @return user name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get user display name.
	 *
	 * @return user display name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Get user image URL.
	 *
	 * @return user image URL
	 */
	public String getImage() {
		return image;
	}

	/**
	 * Check if bot user.
	 *
	 * @return true if bot user
	 */
	public boolean isBot() {
		return isBot;
	}

	/**
	 * Check if deleted user.
	 *
	 * @return true if deleted user
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Get user as JSON.
	 *
	 * @return Slack user JSON
	 */
	public JsonObject toJson() {
		// id and name are always written, even when null. Other keys are written only when set.
		JsonObject userJson = new JsonObject()
				.set("id", id)
				.set("name", name);

		// Empty strings are left out just like nulls.
		if (displayName != null && !displayName.isEmpty()) {
			userJson.set("displayName", displayName);
		}

		if (image != null && !image.isEmpty()) {
			userJson.set("image", image);
		}

		// The fixed id "USLACKBOT" gets its own flag, independent of isBot.
		if ("USLACKBOT".equals(id)) {
			userJson.set("isSlackbot", true);
		}

		// False flags are left out, so readers must treat an absent key as false.
		if (isBot) {
			userJson.set("isBot", true);
		}

		if (deleted) {
			userJson.set("deleted", true);
		}

		return userJson;
	}
}
