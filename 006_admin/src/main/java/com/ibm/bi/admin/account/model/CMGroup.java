package com.ibm.bi.admin.account.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class represents the detail Json entity from Special List__<Id>/query
 * API for Group
 * 
 */

public class CMGroup extends CMBaseObject{
	/**
	 * Shadows the base class field. The accessors below override the base ones, so the description
	 * is kept here and the base field stays unset.
	 */
	private String defaultDescription;
	private List<CMMember> members = new ArrayList<CMMember>();
	
	
	/**
	 * Equality rests on the id alone, so the id must be set before a group goes into a set or map.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof CMGroup && getId().equals(
				((CMGroup) obj).getId());
	}
	@Override
	public int hashCode() {
		return getId().hashCode();
	}
	
	
	//for member list for rendering
	public List<CMMember> getMembers() {
		return members;
	}
	public void setMembers(List<CMMember> members) {
		this.members = members;
	}
	public String getDefaultDescription() {
		return defaultDescription;
	}
	public void setDefaultDescription(String defaultDescription) {
		this.defaultDescription = defaultDescription;
	}
	
}
