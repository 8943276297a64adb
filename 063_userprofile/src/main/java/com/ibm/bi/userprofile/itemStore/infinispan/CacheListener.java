/*
 * Logs each cache entry event at debug level through a logger whose name ends with the cache type,
 * so logging for one type can be switched on by itself. Single-entry events and bulk evictions go
 * to two separate methods, and both skip the pre-change notification so each change is logged
 * once, after it has happened.
 */
package com.ibm.bi.userprofile.itemStore.infinispan;

import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachelistener.annotation.CacheEntriesEvicted;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryActivated;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryCreated;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryExpired;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryInvalidated;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryLoaded;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryModified;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryPassivated;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryRemoved;
import org.infinispan.notifications.cachelistener.event.CacheEntriesEvictedEvent;
import org.infinispan.notifications.cachelistener.event.CacheEntryEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Listener
public class CacheListener {

	private final Logger logger;

	public CacheListener(String type) {
		// The cache type is appended to the class name, so type "reports" gives a logger named
		// after this class plus ".reports".
		logger = LoggerFactory.getLogger(CacheListener.class.getName() + "." + type);
	}

	@CacheEntryActivated
	@CacheEntryCreated
	@CacheEntryPassivated
	@CacheEntryLoaded
	@CacheEntryRemoved
	@CacheEntryInvalidated
	@CacheEntryModified
	@CacheEntryExpired
	public void logEvent(CacheEntryEvent<String, byte[]> event) {
		if (!event.isPre()) {
			logger.debug("{} ({})", event.getType().toString(), event.getKey());
		}
	}

	@CacheEntriesEvicted
	public void logMultiItemEvent(CacheEntriesEvictedEvent<String, byte[]> event) {
		// The debug check comes first so the key set of a bulk eviction isn't built when debug
		// logging is off.
		if (!event.isPre() && logger.isDebugEnabled()) {
			logger.debug("{} ({})", event.getType().toString(), event.getEntries().keySet());
		}
	}
}
