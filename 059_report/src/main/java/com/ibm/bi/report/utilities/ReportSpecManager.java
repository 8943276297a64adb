package com.ibm.bi.report.utilities;

import com.ibm.bi.report.utilities.cache.CacheEntry;
import com.ibm.bi.report.utilities.cache.ReportSpecCache;
import com.ibm.bi.report.utilities.cache.ReportSpecLoader;

/**
 * Loads report specs through the shared cache, unless a test override is set.
 */
public class ReportSpecManager {
	private static String reportSpecForTesting = null;

	public static String getReportSpec (String reportStoreID, BusRequestContext busRequestContext) throws Exception {
		String reportSpec = null;

		// A test spec is returned for every ID, and the context is left unchanged.
		if (reportSpecForTesting != null) {
			reportSpec = reportSpecForTesting;
		} else {
			//  Clear the tracking data before loading the spec through the cache.
			busRequestContext.setBusTracking(null);
			
			ReportSpecLoader reportSpecLoader = new ReportSpecLoader();
			reportSpecLoader.setReportRequestContext(busRequestContext);
			CacheEntry entryCached = ReportSpecCache.getInstance().get(reportStoreID, reportSpecLoader);
			
			// A failed load and an entry with no spec are both errors, so callers never receive
			// null.
			if (entryCached == null){
				throw new Exception("Failed to load report spec with ID: " + reportStoreID);
			}
			
			reportSpec = (String)entryCached.getCachedObject();

			if (reportSpec == null){
				throw new Exception("Failed to get from cache entry report spec with ID: " + reportStoreID);
			}
		}
		
		return reportSpec;
	}

	//  Lets unit tests supply an arbitrary report specification that is
	//   returned instead of loading one through the cache.
	public static void setReportSpecForTesting (String value) {
		reportSpecForTesting = value;
	}
}
