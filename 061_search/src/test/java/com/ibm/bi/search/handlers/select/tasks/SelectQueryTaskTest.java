/*
 * Checks the Cache-Control header that SelectQueryTask puts on cacheable GET responses, depending
 * on the collection id. A smarts_clue collection gets day-long max-age and s-maxage without
 * must-revalidate, while "cm" must revalidate and has no max-age.
 */
package com.ibm.bi.search.handlers.select.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.search.handlers.common.SolrQueryParameters;

import java.util.Collections;

import javax.ws.rs.core.CacheControl;

import org.junit.jupiter.api.Test;

class SelectQueryTaskTest {

    private static CacheControl cacheControl(String collectionId) {
        // A null handler is enough here because only the response builder is used.
        SelectQueryTask task = new SelectQueryTask(null, collectionId, new SolrQueryParameters(), Collections.emptyList());
        // The header is read back as the JAX-RS CacheControl object set on the response, not as a
        // string.
        return (CacheControl) task.createCacheableGetResponse("{}").build().getMetadata().getFirst("Cache-Control");
    }

    @Test
    void staticSmartsCollectionsAreCachedForADay() {
        CacheControl cc = cacheControl("smarts_clue_es");
        // 86400 seconds is 24 * 60 * 60, one day.
        assertEquals(86400, cc.getMaxAge());
        assertEquals(86400, cc.getSMaxAge());
        assertFalse(cc.isMustRevalidate());
    }

    @Test
    void otherCollectionsMustBeRevalidated() {
        CacheControl cc = cacheControl("cm");
        assertTrue(cc.isMustRevalidate());
        // -1 is the value a JAX-RS CacheControl holds when max-age was never set.
        assertEquals(-1, cc.getMaxAge());
    }
}
