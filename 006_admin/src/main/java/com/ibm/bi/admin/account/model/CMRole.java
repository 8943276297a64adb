/*
 * Role object with a member list that starts empty; equality and hashing use only the id, so
 * hash-based sets keep one role per id, and a null id throws NullPointerException.
 */
package com.ibm.bi.admin.account.model;

import java.util.ArrayList;
import java.util.List;

public class CMRole extends CMBaseObject {

	private List<CMMember> members = new ArrayList<CMMember>();

	public List<CMMember> getMembers() {
		return members;
	}

	public void setMembers(List<CMMember> members) {
		this.members = members;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CMRole && getId().equals(((CMRole) obj).getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

}
