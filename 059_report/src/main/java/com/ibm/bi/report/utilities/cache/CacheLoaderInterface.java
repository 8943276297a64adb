package com.ibm.bi.report.utilities.cache;

import com.ibm.bi.report.utilities.BusRequestContext;

import java.util.concurrent.Callable;

/**
 * Interface of CacheLoader
 * 
 */
public interface CacheLoaderInterface extends Callable<CacheEntry> {
    /**
     * Set the cache key
     * 
     * @param key
     *            The cache key to set
     */
    void setKey(final String key);

    /**
     * Pre-load stage of CacheLoader call, will be triggered by the
     * {@link ReportSpecCache#get(String, CacheLoaderInterface)}
     * call.
     * 
     * @return The new entry to judge whether the old one is replaced
     * @throws Exception
     *             , if error is hit during preload
     */
    CacheEntry preLoad() throws Exception;

    /**
     * Sets report request context.
     * 
     * @param busRequestContext
     *            The busRequestContext to set
     */
    void setReportRequestContext(final BusRequestContext busRequestContext);
}
