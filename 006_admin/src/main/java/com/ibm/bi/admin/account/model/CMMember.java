package com.ibm.bi.admin.account.model;

import org.apache.commons.json.JSONArray;

/**
 * A member of a role or group: an account, group or role named by its store id. Two members are
 * equal when their ids are.
 */
public class CMMember {
	private String id;
	private String type;
	private String searchPath;
	private String defaultName;
	private String userName;
	private JSONArray ancestors;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public String getDefaultName() {
		return defaultName;
	}

	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public JSONArray getAncestors() {
		return ancestors;
	}

	public void setAncestors(JSONArray ancestors) {
		this.ancestors = ancestors;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CMMember && id != null && id.equals(((CMMember) obj).getId());
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
