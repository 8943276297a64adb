package com.ibm.bi.platform.commons.http;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.cache.HttpCacheEntry;
import org.apache.http.client.cache.HttpCacheStorage;
import org.apache.http.client.cache.HttpCacheUpdateCallback;
import org.apache.http.client.cache.HttpCacheUpdateException;
import org.apache.http.client.cache.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code HttpCacheStorage} implementation restricted to memory.
 * All configuration should be done through system properties:
 * <ul>
 * <li>BIHttpClientCache.maxVariants - maximum cardinality for all cached
 * variants of the underlying response entry. A variant is a specific response
 * for a specific method, URL, etc. Default value is 100.</li>
 * 
 * <li>BIHttpClientCache.maxCacheEntries - maximum number of cached items. 500 by
 * default.</li>
 * 
 * <li>BIHttpClientCache.maxCacheObjectSize - maximum byte size for an object
 * stored into the cache. Larger objects will not be cached. 8192 by default.</li>
 * 
 * </ul>
 */
public class BIHttpClientCache implements HttpCacheStorage {

  private static Logger logger = null;
  
  /**
   * Read once when the class loads, so later property changes have no effect unless these public
   * fields are assigned.
   */
  public static int maxVariants = Integer.getInteger("BIHttpClientCache.maxVariants", 100);
  public static int maxCacheEntries = Integer.getInteger("BIHttpClientCache.maxCacheEntries", 500);
  public static long maxCacheObjectSize = Long.getLong("BIHttpClientCache.maxCacheObjectSize", 8192);

  private String context = null;
  
  /**
   * Overrides the global cache limits. Package scoped.
   */
  BIHttpClientCache(int entries, int size) {
    // Writes the static limits, so it changes them for every instance.
    maxCacheEntries = entries;
    maxCacheObjectSize = size;    
  }
  
  public BIHttpClientCache() {}
  
  public BIHttpClientCache(String context) {this.context = context;}
  
 /**
  * One map is shared by all instances whatever their context. Insertion order is kept, so the
  * earliest inserted key is evicted first.
  */
 static Map<String, HttpCacheEntry> cache = Collections
   .synchronizedMap(new LinkedHashMap<String, HttpCacheEntry>(maxCacheEntries) {

     @Override
     protected boolean removeEldestEntry(Map.Entry<String, HttpCacheEntry> eldest) {
       logger.debug("entries in cache: {}", size());
       // At most one entry is dropped per put. For example, with a limit of 500, the 501st put
       // evicts the eldest.
       return size() > maxCacheEntries;
     }

   });

  @Override
  public HttpCacheEntry getEntry(String key) throws IOException {
    // A null or empty key is ignored. get returns null, and put, remove and update do nothing.
    if (StringUtils.isNotEmpty(key)) {
      HttpCacheEntry entry = cache.get(key);
      getLogger().debug(entry != null ? "got entry {}" : "missed entry {}", key);
      return entry;
    }

    return null;
  }

  @Override
  public void putEntry(String key, HttpCacheEntry entry) throws IOException {
    if (StringUtils.isNotEmpty(key)) {
      if(getLogger().isDebugEnabled()) {
        Resource r = entry.getResource();
        getLogger().debug("put {}, size: {}", key, r != null ? r.length() : "unknown");
      }
      
      if (!tooBig(entry)) {     
        cache.put(key, entry);
      }
    }
  }

  private boolean tooBig(HttpCacheEntry entry) {
    
    // An entry without a resource passes the size check.
    if (entry.hasVariants() && entry.getVariantMap().size() > maxVariants) {
      getLogger().debug("{} has more than {} variants, not cached", entry.toString(), maxVariants);
      return true;
    }

    Resource resource = entry.getResource();
    if (resource != null && resource.length() > maxCacheObjectSize) {
      getLogger().debug("{} is too big ({}), not cached", entry.toString(), resource.length());
      return true;
    }

    return false;
  }

  @Override
  public void removeEntry(String key) throws IOException {
    if(StringUtils.isNotEmpty(key)) {
      getLogger().debug("remove {}", key);
      HttpCacheEntry entry = cache.remove(key);
      if(entry != null) { 
        Resource resource = entry.getResource();
        if(resource != null) {
          // The resource is disposed only on explicit removal.
          resource.dispose();
        }
      }
    }
  }

  @Override
  public void updateEntry(String key, HttpCacheUpdateCallback callback)
    throws IOException, HttpCacheUpdateException {
    if(StringUtils.isNotEmpty(key)) {
      // The callback gets null for an absent key. Its result is stored only if it passes the tooBig
      // check that putEntry applies.
      synchronized (cache) {
        HttpCacheEntry updated = callback.update(cache.get(key));
        getLogger().debug("updating {}", key);
        if (updated != null && tooBig(updated)) {
          cache.remove(key);
        } else {
          cache.put(key, updated);
        }
      }
    }
  }
  
  private Logger getLogger() {
    // The logger is static, so the first instance to log fixes its name, context included, for all
    // instances.
    if(logger == null) {
      logger = LoggerFactory.getLogger(BIHttpClientCache.class.getName() + (context != null ? "." + context : ""));
    }
    return logger;
  }
}
