/*
 * Declares two lookups by store ID: a modification time, and a spec written into a CacheEntry.
 */
package com.ibm.bi.report.utilities;

import com.ibm.bi.report.utilities.cache.CacheEntry;

public interface BiBusQueryInterface {

	public String getModificationTime(String norbeviaStoreID) throws Exception;
	public void getSpec(String norbeviaStoreID, CacheEntry data) throws Exception;
}
