package com.ibm.bi.report.utilities.cache;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.ibm.bi.report.utilities.ReportServiceConfig;
import com.ibm.bi.report.utilities.Util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies ReportSpecCache guava cache - stores a spec and a eviction condition.
 * 
 */
public class ReportSpecCache {
    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportSpecCache.class);

    /**
     * ReportSpecCache
     */
    private static LoadingCache<String, Optional<CacheEntry>> cache = null;

    /**
     * Eager singleton. The constructor writes the static cache field, so any further instance
     * replaces the cache shared by all callers.
     */
    private static ReportSpecCache instance = new ReportSpecCache();

    private LockByStringValue StringLock = new LockByStringValue();
    
    /**
     * 
     * Locking by string value. 
     * <p/>
     * Given a string, returns a lock for the same string value. Irrespective of whether the 
     * values are identical or not, when two String objects with same value is passed to 
     * acquireLock() method, they return the same lock, and the lock is blocked as long as 
     * somebody else has acquired it. 
     */
    private class LockByStringValue {
    
       /**
        * No entry is ever removed, so the map keeps one lock per distinct key passed to put.
        */
       ConcurrentHashMap<String, ReentrantLock> map = new ConcurrentHashMap<>();

       public ReentrantLock acquireLock(final String key){
          // putIfAbsent returns the lock already mapped, or null when this new one was stored.
          // Racing callers therefore always get the same lock. The caller must still call lock().
          ReentrantLock defaultValue =  new ReentrantLock();
          ReentrantLock lock = map.putIfAbsent(key, defaultValue);
          if( lock == null ) lock = defaultValue;

          return lock;
       }
    }
    
    /**
     * constructor
     */
    protected ReportSpecCache() {
        // recordStats is needed for the hit and miss rates that logCacheStats prints. Expiry
        // counts minutes since last access.
        cache = CacheBuilder.newBuilder()
                .maximumSize(ReportServiceConfig.getInstance().getMaximumCacheSize())
                .expireAfterAccess(ReportServiceConfig.getInstance().getExpireAfterAccess(),
                        TimeUnit.MINUTES)
                .recordStats()
                .concurrencyLevel(ReportServiceConfig.getInstance().getConcurrencyLevel())
                .removalListener(
                        new RemovalListener<String, Optional<CacheEntry>>() {
                            public void onRemoval(
                                    final RemovalNotification<String, Optional<CacheEntry>> removal) {
                                logCacheRemoval(removal);
                            }
                        }).build(new CacheLoader<String, Optional<CacheEntry>>() {
                    @Override
                    public Optional<CacheEntry> load(final String storeID) {
                        // Only reached through Guava's loading path. The getIfPresent calls in
                        // this class never trigger it.
                        return getReportSpec(storeID);
                    }
                });
    }

    /**
     * Return an instance of this object
     * 
     * @return the instance of this object.
     */
    public static ReportSpecCache getInstance() {
        return instance;
    }

    /**
     * Loads an empty entry for specified cmPath
     * <p/>
     * Used by the guava cache loader.
     * 
     * @param storeID
     *            - report id / cmPath
     * @return an entry without spec and eviction condition
     */
    private static Optional<CacheEntry> getReportSpec(final String storeID) {
        LOGGER.debug("Loading empty entry for {} into cache", storeID);
        // The placeholder has neither spec nor condition, so it fails isValidCacheEntry, and any
        // valid entry evicts it in put.
        return Optional.of(new CacheEntry(null,null));
    }

    /**
     * Get the cached <code>CacheEntry</code> of <code>cacheKey</code>. If the
     * key is not cached or the cached entry is evicted, a new one is loaded.
     * 
     * @param cacheKey
     *            The cache key
     * @param cacheLoader
     *            The CacheLoaderInterface object for cache-loading
     * @return The cached <code>CacheEntry</code> of <code>cacheKey</code>. If
     *         the key is not cached and the loaded entry is invalid, return null.
     * @throws ExecutionException
     *             if error is hit by the guava cache
     * @throws Exception
     *             if other error is hit
     * @throws IllegalArgumentException
     *             if input is invalid
     * @see com.ibm.bi.report.utilities.cache.CacheLoaderInterface
     */
    public CacheEntry get(final String cacheKey, final CacheLoaderInterface cacheLoader)
            throws ExecutionException, IllegalArgumentException, Exception {

        CacheEntry result = null;
        if (cacheLoader == null) {
            throw new IllegalArgumentException("Calling ReportSpecCache with invalid cacheLoader.");
        } else {
            if (!Util.containsString(cacheKey)) {
                throw new IllegalArgumentException("Calling ReportSpecCache with invalid cacheKey: "
                        + cacheKey);
            } else {
                // try to get the value from cache
                final Optional<CacheEntry> value = cache.getIfPresent(cacheKey);
                if (value == null || value.get() == null) {
                    cacheLoader.setKey(cacheKey);
                    final CacheEntry entry = cacheLoader.call();
                    // An invalid loaded entry is not cached, and result stays null for the caller.
                    if (isValidCacheEntry(entry)) {
                        put(cacheKey, entry);
                        result = entry;
                    }
                } else { // value in cache is not null itself
                    
                    // Execute the preLoad method to get the new entry
                    cacheLoader.setKey(cacheKey);
                    // preLoad returns only a new eviction condition, so the full call() runs only
                    // when that condition differs from the cached one. A null from preLoad never
                    // evicts, so the cached entry is kept.
                    CacheEntry entry = cacheLoader.preLoad();

                    // Add the new entry into the cache if the old one is
                    // evicted
                    if (value.get().isEvictedBy(entry)) {
                        entry = cacheLoader.call();
                        // put throws IllegalArgumentException when the reloaded entry is invalid,
                        // so a failed reload on a hit raises an exception instead of returning
                        // null.
                        put(cacheKey, entry);
                        result = entry;
                    } else {
                        result = value.get();
                    }
                }
            }
        }
       // Reached only when no exception was thrown, so failed lookups log no stats.
       logCacheStats();        
       return result;
    }

    /**
     * Put the new entry of <code>cacheKey</code> in the cache
     * 
     * @param cacheKey
     *            The new cache key
     * @param entry
     *            The location of the cached object
     * @throws IllegalArgumentException
     *             if cacheKey is invalid or the entry is invalid
     */
    public void put(final String cacheKey, final CacheEntry entry)
            throws IllegalArgumentException {
        if (!Util.containsString(cacheKey) || !isValidCacheEntry(entry)) {
            throw new IllegalArgumentException("ReportSpecCache.put: Invalid parameters.");
        }
        
        // Per-key lock makes the check-then-put below atomic against other put calls for the same
        // key. It does not block Guava's own expiry or size eviction.
        ReentrantLock lock = StringLock.acquireLock(cacheKey);
        try {
            lock.lock();	
			final Optional<CacheEntry> value = cache.getIfPresent(cacheKey);
            if (value != null) {
                // The stored entry is replaced only when its condition differs. An equal condition
                // keeps the old entry even if the spec differs.
                if (value.get().isEvictedBy(entry)) {
                    logCacheUpdated(cacheKey);
                    cache.put(cacheKey, Optional.of(entry));
                }
            } else {
                logCached(cacheKey);
                cache.put(cacheKey, Optional.of(entry));
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Log a 'entry updated' message
     * 
     * @param cacheKey
     *            The key to be updated
     */
    private void logCacheUpdated(final String cacheKey)
    {
        // big effort on string (re)creation
        // so check logging level first
        if (ReportServiceConfig.getInstance().getCacheStatsLoggingLevel() >= 2) {
        	LOGGER.info("Cache entry \"{}\" updated.", cacheKey);
        }
    }    
    /**
     * Log a 'entry cached' message
     * 
     * @param cacheKey
     *            The key to be cached
     */
	private void logCached(final String cacheKey) {
        // big effort on string (re)creation
        // so check logging level first
        if (ReportServiceConfig.getInstance().getCacheStatsLoggingLevel() >= 2) {
        	LOGGER.info("Cache entry \"{}\" added to cache.", cacheKey);
        }
    }

    /**
     * Collect the cache statistics
     */
    private StringBuilder getCacheStats()
    {
        final DecimalFormat df = new DecimalFormat("0.0000");
        // CEILING rounds up at the fourth decimal, so a hit rate of 0.12341 prints as "0.1235".
        df.setRoundingMode(RoundingMode.CEILING);
        final StringBuilder sb = new StringBuilder();
        sb.append(cache.stats().toString());
        sb.append(", CacheDetails{ size=").append(cache.size());
        sb.append(", hitRate=").append(df.format(cache.stats().hitRate()));
        sb.append(", averageLoadPenalty=").append(cache.stats().averageLoadPenalty());
        sb.append(", missRate=").append(df.format(cache.stats().missRate()));
        sb.append(", totalLoadTime=").append(cache.stats().totalLoadTime()).append(" }");
        return sb;
    }

    /**
     * Print cache statistics into log
     */
	private void logCacheStats() {
    	
    	// only start these costly operations if logging level set to >=1
    	// initialize stats message
    	String stats = null;	
		// Levels other than 1 to 3 log nothing. Level 3 lists only the keys, not the counters.
		switch(ReportServiceConfig.getInstance().getCacheStatsLoggingLevel()) {
		case 1:
			// basic cache stats
        	stats = cache.stats().toString();
			break;
		case 2:
		    // extended
		    stats = getCacheStats().toString();
		    break;
		case 3:
			// extended + entries list
			final StringBuilder sb = new StringBuilder();
			sb.append("\r\nreport-service cache entries:\r\n");
			final Set<String> keySet = cache.asMap().keySet();
		     final Iterator<String> iter = keySet.iterator();
            while (iter.hasNext())
            {
                sb.append(iter.next()).append("\r\n");
            }
            stats = sb.toString();
            break;
		}
        if (Util.containsString(stats))
        {
          LOGGER.info(stats);
        }
    }

    /**
     * Log the cache removal
     * 
     * @param removal
     *            - message
     */
    protected void logCacheRemoval(
            final RemovalNotification<String, Optional<CacheEntry>> removal) {
        // Logged only at level exactly 2, while the added and updated messages also appear at
        // level 3.
        if (ReportServiceConfig.getInstance().getCacheStatsLoggingLevel() == 2) {
            LOGGER.info("Cache entry {} removed, reason: {}", removal.getKey(), removal.getCause());
        }
    }

    /**
     * Get the loaded cache size
     * 
     * @return the cache size
     */
    protected long getSize() {
        return cache.size();
    }

    /**
     * Check the validation of the cache entry
     * 
     * @param entry
     *            The input cache entry
     * @return <code>true</code> if the entry is valid
     */
    private boolean isValidCacheEntry(final CacheEntry entry) {
        // Valid means a non-null entry whose cached object and eviction condition both pass
        // Util.containsString.
        boolean result = false;
        if ((entry != null) && Util.containsString(entry.getCachedObject()) && 
                Util.containsString(entry.getEvictionCondition())) {
            result = true;
        }
        return result;
    }
}
