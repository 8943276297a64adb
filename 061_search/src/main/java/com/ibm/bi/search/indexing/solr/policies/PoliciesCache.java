/*
 * Fronts a PoliciesIndex with a size-bounded Caffeine loading cache, choosing on-disk storage when
 * no Solr server URL is configured and Solr cloud otherwise. The cache writer saves every put to
 * the index, and a miss is loaded from the index. Only explicit removals delete from the index, so
 * entries evicted for size stay stored and reload on the next lookup. Existence checks and storage
 * deletion go straight to the index.
 */
package com.ibm.bi.search.indexing.solr.policies;

import com.github.benmanes.caffeine.cache.CacheWriter;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.util.SearchConfig;

import java.lang.invoke.MethodHandles;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the controller class for the policies index. It picks the {@link PoliciesIndex} implementation depending on
 * whether Solr is embedded.
 * 
 * We use {@link Caffeine} for the caching of the {@link SearchPolicyObject}s. Entries put into the cache are written to
 * the policies index, and explicitly removed entries are deleted from it.
 */
public class PoliciesCache {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final LoadingCache<String, SearchPolicyObject> caffeineCache;
    private final PoliciesIndex policiesIndex;

    public PoliciesCache() {
        this(isSolrEmbedded()? new OnDiskPoliciesIndex() : new CloudPoliciesIndex());
    }

    private static boolean isSolrEmbedded() {
        // An empty or null Solr server URL means Solr runs embedded.
        return StringUtils.isEmpty(SearchConfig.getSolrServerURL());
    }

    protected PoliciesCache(PoliciesIndex policiesIndex) {
        this.policiesIndex = policiesIndex;
        this.caffeineCache = initializeCache();
    }

    private LoadingCache<String, SearchPolicyObject> initializeCache() {
        int maximumSize = SearchConfig.getPoliciesCacheMaxSize();
        LOG.info("Initializing policies cache. Maximum size: {} items.", maximumSize);
        return Caffeine.newBuilder()
            .maximumSize(maximumSize)
            .writer(new CacheWriter<String, SearchPolicyObject>() {

                @Override
                public void write(String key, SearchPolicyObject object) {
                    writeEntry(key, object);
                }

                @Override
                public void delete(String key, SearchPolicyObject object, RemovalCause cause) {
                    deleteEntry(key, object, cause);
                }

            })
            .build(this::buildCacheEntry);
    }

    private void writeEntry(String key, SearchPolicyObject object) {
        LOG.trace("Writing object with id {} to the policies index.", key);
        policiesIndex.savePolicy(key, object);
    }

    private void deleteEntry(String key, SearchPolicyObject object, RemovalCause cause) {
        LOG.trace("Deleting object with id {} from the cache, for reason: {}.", object.getId(), cause);
        // Size-based eviction and other non-explicit causes drop only the in-memory copy.
        if (shouldAlsoDeleteFromIndex(cause)) {
            LOG.trace("Deleting object with id {} from the policies index.", key);
            policiesIndex.deletePolicy(key);
        }
    }

    private boolean shouldAlsoDeleteFromIndex(RemovalCause cause) {
        return cause == RemovalCause.EXPLICIT;
    }

    private SearchPolicyObject buildCacheEntry(String key) {
        LOG.trace("Building cache entry for object with id {}.", key);
        // May return null when the index has no such id, in which case Caffeine returns null from
        // get and caches nothing.
        return policiesIndex.getPolicy(key);
    }

    public void addDocument(JsonObject document) {
        // The cache key is the document's id field, and the put triggers writeEntry, so the policy
        // is saved to the index during this call.
        String cacheId = document.getString(FieldNames.ID.toString());
        caffeineCache.put(cacheId, new SearchPolicyObject(document));
    }

    public void deleteDocument(String id) {
        // A cached id is deleted from the index by invalidate, through the writer with cause
        // EXPLICIT, so each path deletes from the index once.
        if (caffeineCache.getIfPresent(id) == null) {
            // No cached entry, so the cache writer will not delete it from the index.
            policiesIndex.deletePolicy(id);
        }
        caffeineCache.invalidate(id);
    }

    public SearchPolicyObject retrieve(String id) {
        // Loads from the index on a miss and returns null when the policy is stored nowhere.
        return caffeineCache.get(id);
    }

    long getEstimatedSize() {
        return caffeineCache.estimatedSize();
    }

    public boolean exists(String id) {
        // Asks the index directly, not the cache, so a policy that is stored but not cached still
        // counts.
        return policiesIndex.hasPolicy(id);
    }

    PoliciesIndex getPoliciesIndex() {
        return policiesIndex;
    }

    public void deleteStorage() {
        policiesIndex.deleteStorage();
    }
}
