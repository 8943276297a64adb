package com.ibm.bi.report.utilities.cache;

import com.ibm.bi.report.utilities.BiBusQueryInterface;
import com.ibm.bi.report.utilities.BusRequestContext;
import com.ibm.bi.report.utilities.QuerySpecCM;
import com.ibm.bi.report.utilities.Util;

/**
 * Implementation of CacheLoader
 * 
 */
public class ReportSpecLoader
        implements CacheLoaderInterface {

    private String storeID = null;

    private BusRequestContext busRequestContext = null;

    private BiBusQueryInterface querySpecCM = null;

    /**
     * Constructor
     */
    public ReportSpecLoader() {
    }

    /**
     * Constructor with a given query object
     * 
     * @param querySpecCM
     *            The BiBusQueryInterface instance
     */
    protected ReportSpecLoader(final BiBusQueryInterface querySpecCM) {
        this.querySpecCM = querySpecCM;
    }

    @Override
    public void setKey(final String cacheKey) {
        this.storeID = cacheKey;
    }

    @Override
    public void setReportRequestContext(final BusRequestContext busRequestContext)
            throws IllegalArgumentException {
        this.busRequestContext = busRequestContext;
    }

    @Override
    public CacheEntry preLoad() throws Exception {
        if (Util.containsString(storeID)) {
            CacheEntry entry = null;
            // Only the modification time is fetched here, and it becomes the eviction condition of
            // an entry without a spec. An empty time yields null, which never evicts the cached
            // entry.
            final String cmModificationTime = getQuerySpecCM().getModificationTime(storeID);
            if (Util.containsString(cmModificationTime)) {
                entry = new CacheEntry();
                entry.setEvictionCondition(cmModificationTime);
            }
            return entry;
        } else {
            // setKey must run before preLoad.
            throw new Exception("ReportSpecLoader.preLoad, storeID is not set.");
        }
    }

    /**
     * Get the initialized QuerySpecCM object
     * 
     * @return The QuerySpecCM object
     */
    private BiBusQueryInterface getQuerySpecCM() {
        // Created once with the context current at that moment. A later setReportRequestContext
        // does not reach an existing query object.
        if (querySpecCM == null) {
            querySpecCM = new QuerySpecCM(busRequestContext);
        }
        return querySpecCM;
    }

    /**
     * Loads an entry for the current storeID
     * <p/>
     * The <code>ReportSpecLoader</code> will load the report object by the
     * {@link BiBusQueryInterface#getSpec(String, CacheEntry)} method.
     * 
     * @return A new CacheEntry filled from CM
     */
    @Override
    public CacheEntry call() throws Exception {
        if (busRequestContext == null) {
            throw new Exception("ReportSpecLoader.call: busRequestContext has not been set yet.");
        }

        // Init a CacheEntry and get the spec information from CM
        final CacheEntry result = new CacheEntry();
        // getSpec fills result in place. ReportSpecCache caches it only if both its spec and its
        // condition then pass its validity check.
        getQuerySpecCM().getSpec(storeID, result);
        
        return result;
    }
}
