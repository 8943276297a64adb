/*
 * Adds three raw JSON array settings (deployment options, options and retentions) to the base
 * content store object, with no parsing or checks; the import model holds the same three fields
 * separately.
 */
package com.ibm.bi.admin.account.model;

import org.apache.commons.json.JSONArray;

public class CMExport extends CMBaseObject {
	private JSONArray deploymentOptions;
	private JSONArray options;
	private JSONArray retentions;

	public JSONArray getDeploymentOptions() {
		return deploymentOptions;
	}

	public void setDeploymentOptions(JSONArray deploymentOptions) {
		this.deploymentOptions = deploymentOptions;
	}

	public JSONArray getOptions() {
		return options;
	}

	public void setOptions(JSONArray options) {
		this.options = options;
	}

	public JSONArray getRetentions() {
		return retentions;
	}

	public void setRetentions(JSONArray retentions) {
		this.retentions = retentions;
	}
}
