/*
 * Pairs one security object with its list of permission entries; both fields are null until set,
 * and the setter keeps the caller's list reference.
 */
package com.ibm.bi.admin.account.model;

import java.util.List;

public class CMPolicy {

	private List<CMPermission> permissions;
	private CMSecurityObject securityObject;

	public List<CMPermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<CMPermission> permissions) {
		this.permissions = permissions;
	}

	public CMSecurityObject getSecurityObject() {
		return securityObject;
	}

	public void setSecurityObject(CMSecurityObject securityObject) {
		this.securityObject = securityObject;
	}

}
