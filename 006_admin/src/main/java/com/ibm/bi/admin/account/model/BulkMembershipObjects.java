/*
 * Holds a set of object path strings; because it is a HashSet, adding the same path twice keeps
 * one copy, and the order is not kept.
 */
package com.ibm.bi.admin.account.model;

import java.util.HashSet;
import java.util.Set;

public class BulkMembershipObjects {
	private Set<String> objectPaths = new HashSet<String>();

	public Set<String> getObjectPaths() {
		return objectPaths;
	}


	
	
}
