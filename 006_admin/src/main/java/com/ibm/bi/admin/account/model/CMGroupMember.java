/*
 * Splits a group's members by kind into user accounts and groups, each list starting empty, plus a
 * nullable Boolean flag named for unavailable members. Setters replace the list references rather
 * than copying them.
 */
package com.ibm.bi.admin.account.model;

import java.util.ArrayList;
import java.util.List;

public class CMGroupMember {
	private List<CMAccount> users = new ArrayList<CMAccount>();
	private List<CMGroup> groups = new ArrayList<CMGroup>();
	/**
	 * Null until set, so unboxing it directly before a setter runs throws.
	 */
	private Boolean unavailableMembersExist;

	public List<CMGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<CMGroup> groups) {
		this.groups = groups;
	}

	public List<CMAccount> getUsers() {
		return users;
	}

	public void setUsers(List<CMAccount> users) {
		this.users = users;
	}

	public Boolean getUnavailableMembersExist() {
		return unavailableMembersExist;
	}

	public void setUnavailableMembersExist(Boolean unavailableMembersExist) {
		this.unavailableMembersExist = unavailableMembersExist;
	}
}
