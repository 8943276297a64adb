/*
 * Collects the per-object results of a bulk membership action into a success list and a failure
 * list, both starting empty. Callers look up or remove a success entry by its object id and append
 * to the failure list, so an entry can be moved from one list to the other. The setters replace
 * the list references rather than copying them.
 */
package com.ibm.bi.admin.account.model;

import java.util.ArrayList;
import java.util.List;

public class BulkMembershipResponse {
	private List<BulkMembershipResponseObject> successList = new ArrayList<BulkMembershipResponseObject>();
	private List<BulkMembershipResponseObject> failureList = new ArrayList<BulkMembershipResponseObject>();
	
	
	
	public List<BulkMembershipResponseObject> getSuccessList() {
		return successList;
	}
	public void setSuccessList(List<BulkMembershipResponseObject> successList) {
		this.successList = successList;
	}
	public List<BulkMembershipResponseObject> getFailureList() {
		return failureList;
	}
	public void setFailureList(List<BulkMembershipResponseObject> failureList) {
		this.failureList = failureList;
	}
	
	/**
	 * Removes only the first entry whose objId matches and returns at once, so the list is never
	 * changed while the loop goes on; gives false when nothing matches. A stored entry with a null
	 * objId throws NullPointerException.
	 */
	public boolean removeFromSuccessList(String objId) {
		for (BulkMembershipResponseObject b : successList) {
			if (b.getObjId().equals(objId)) {
				return successList.remove(b);
			}
		}
		return false;
	}
	
	public boolean addToFailureList(BulkMembershipResponseObject b) {
		return failureList.add(b);
	}
	
	/**
	 * Linear scan that returns the first success entry with an equal objId, or null if there is
	 * none; entries with a null objId throw as in removeFromSuccessList.
	 */
	public BulkMembershipResponseObject getFromSuccessList(String objId) {
		for (BulkMembershipResponseObject b : successList) {
			if (b.getObjId().equals(objId)) {
				return b;
			}
		}
		return null;
	}
	
	
}
