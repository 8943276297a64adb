/*
 * Holds a content-store id, accepting either a bare id or a storeID('...') search path, and
 * compares by the bare id.
 */
package com.ibm.bi.notification.utils;

public class StoreID {
	
	private String storeID;
	
	public StoreID(String id) {
		if (id.startsWith("storeID(")) {
			// For example, "storeID('abc')" has its last ")" at index 13, so substring(9, 12)
			// gives "abc". A null id throws NullPointerException.
			this.storeID = id.substring(9, id.lastIndexOf(")")-1);
		} else {
			this.storeID = id;			
		}
	}
	
	public String getStoreId() {
		return storeID;
	}
	
	public String getSearchPath() {
		return String.format("storeID('%s')", this.storeID);
	}
	
	@Override
	public String toString() {
		return this.storeID;
	}

	@Override
	public boolean equals(Object other) {
		if (other==this)
			return true;
		if (other instanceof StoreID == false)
			return false;
		StoreID otherStoreID = (StoreID) other;
		return this.storeID.equals(otherStoreID.storeID);
	}

	@Override
	public int hashCode() {
		return this.storeID.hashCode();
	}
	
}
