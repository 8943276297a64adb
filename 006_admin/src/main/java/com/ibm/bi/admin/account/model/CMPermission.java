package com.ibm.bi.admin.account.model;

/**
 * One permission of a policy: its name (read, write, execute, traverse, setPolicy) and access
 * (grant or deny).
 */
public class CMPermission {
	private String name;
	private String access;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}
}
