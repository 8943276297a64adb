/*
 * Extends the account model with preference data such as format, locale, time zone, notification
 * address and an accessibility flag, stored through plain getters and setters with no checks. The
 * options and modifiable fields keep raw structures from the org.apache.commons.json library
 * rather than typed objects. No method here reads or combines these values.
 */
package com.ibm.bi.admin.account.model;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

public class CMAccountPreference extends CMAccount {

	private String format;
	private JSONArray options;
	private String position;
	/**
	 * The primitive flags in this class default to false until their setters run, while the String
	 * and JSON fields default to null.
	 */
	private boolean useAccessibilityFeatures;
	private String notificationEMail;
	private boolean viewed;
	private String defaultDescription;
	private boolean disabled;
	private String timeZoneID;
	/**
	 * Kept as a raw JSON object; this class never reads its keys.
	 */
	private JSONObject modifiable;
	private String productLocale;
	private String contentLocale;

	public boolean isUseAccessibilityFeatures() {
		return useAccessibilityFeatures;
	}

	public void setUseAccessibilityFeatures(boolean useAccessibilityFeatures) {
		this.useAccessibilityFeatures = useAccessibilityFeatures;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public JSONArray getOptions() {
		return options;
	}

	public void setOptions(JSONArray options) {
		this.options = options;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getDefaultDescription() {
		return defaultDescription;
	}

	public void setDefaultDescription(String defaultDescription) {
		this.defaultDescription = defaultDescription;
	}

	public String getNotificationEMail() {
		return notificationEMail;
	}

	public void setNotificationEMail(String notificationEMail) {
		this.notificationEMail = notificationEMail;
	}

	public boolean isViewed() {
		return viewed;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public String getTimeZoneID() {
		return timeZoneID;
	}

	public void setTimeZoneID(String timeZoneID) {
		this.timeZoneID = timeZoneID;
	}

	public JSONObject getModifiable() {
		return modifiable;
	}

	public void setModifiable(JSONObject modifiable) {
		this.modifiable = modifiable;
	}

	public String getProductLocale() {
		return productLocale;
	}

	public void setProductLocale(String productLocale) {
		this.productLocale = productLocale;
	}

	public String getContentLocale() {
		return contentLocale;
	}

	public void setContentLocale(String contentLocale) {
		this.contentLocale = contentLocale;
	}

}
