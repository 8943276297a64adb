/*
 * Builds a PoliciesCache over an in-memory map of policies and checks
 * CmDocumentValidator.validateAccess for identities made of CAM ids and a user store id. Two
 * folders sit at the root: f1 grants traverse and f2 does not, and each holds one report. The last
 * test stores a policy only in the map and deletes it through the cache.
 */
package com.ibm.bi.search.solr.queryparser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.indexing.solr.policies.PoliciesCache;
import com.ibm.bi.search.indexing.solr.policies.PoliciesCacheFactory;
import com.ibm.bi.search.indexing.solr.policies.PoliciesIndex;
import com.ibm.bi.search.indexing.solr.policies.SearchPolicyObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The visibility post-filter's rule: a grant (or ownership) of the object without a deny, and traverse on every ancestor; administrators see all. */
class CmDocumentValidatorTest {

    /**
     * Static and shared by all tests; the deletion test adds its own r3 entry to it.
     */
    private static final Map<String, SearchPolicyObject> POLICIES = new HashMap<>();
    /**
     * The index is a plain view over the map, so the tests can put entries into storage without
     * going through the cache.
     */
    private static final PoliciesCache CACHE = new PoliciesCache(new PoliciesIndex() {
        public SearchPolicyObject getPolicy(String id) { return POLICIES.get(id); }
        public void savePolicy(String id, SearchPolicyObject policy) { POLICIES.put(id, policy); }
        public void deletePolicy(String id) { POLICIES.remove(id); }
        public boolean hasPolicy(String id) { return POLICIES.containsKey(id); }
        public void deleteStorage() { POLICIES.clear(); }
    }) { };

    @BeforeAll
    static void policies() throws IOException {
        // f1 grants read and traverse to Authors.
        add("{\"id\":\"f1\",\"ancestors\":\"/\",\"permissions\":{\"grant\":{\"read\":[\"Authors\"],\"traverse\":[\"Authors\"]}}}");
        // r1 lies under f1, grants read to Authors, denies read to Banned, and has an owner.
        add("{\"id\":\"r1\",\"ancestors\":\"/f1\",\"owner\":\"alice\",\"permissions\":{\"grant\":{\"read\":[\"Authors\"]},\"deny\":{\"read\":[\"Banned\"]}}}");
        // f2 grants read but not traverse, so nothing under it passes the ancestor check for
        // Authors.
        add("{\"id\":\"f2\",\"ancestors\":\"/\",\"permissions\":{\"grant\":{\"read\":[\"Authors\"]}}}");
        add("{\"id\":\"r2\",\"ancestors\":\"/f2\",\"permissions\":{\"grant\":{\"read\":[\"Authors\"]}}}");
    }

    private static void add(String json) throws IOException {
        // Every policy gets the same tenant ID before it is added.
        CACHE.addDocument(JsonObject.parseString(json, false).set("tenantID", "publictenant"));
    }

    private static boolean visible(String documentId, String storeId, String... camIds) {
        // The CAM ids form the identity's groups. The user store ID is set separately and is the
        // value compared with a policy's owner.
        Identity identity = new Identity(Arrays.asList(camIds), "", null);
        identity.setUserStoreID(storeId);
        // The factory is overridden so the validator reads this test's cache.
        return new CmDocumentValidator(identity, documentId, new PoliciesCacheFactory() {
            @Override
            public PoliciesCache getPoliciesCache() {
                return CACHE;
            }
        }).validateAccess();
    }

    @Test
    void grantedObjectsUnderTraversableFoldersAreVisible() {
        // Authors has the read grant on r1 and traverse on f1.
        assertTrue(visible("r1", "bob", "Authors"));
        // the owner even when denied; the folder above still needs traverse
        assertTrue(visible("r1", "alice", "Authors", "Banned"));
        // r2 lies under f2, which grants no traverse, yet it is visible to this administrators CAM
        // id.
        assertTrue(visible("r2", "root", "CAMID(\"::System Administrators\")"));
    }

    @Test
    void missingGrantDenyUntraversableAncestorOrUnknownPolicyHides() {
        // Readers has no grant on r1.
        assertFalse(visible("r1", "bob", "Readers"));
        // The deny for Banned wins for a user who is not the owner, even with the Authors grant.
        assertFalse(visible("r1", "bob", "Authors", "Banned"));
        // The read grant on r2 is not enough without traverse on f2.
        assertFalse(visible("r2", "bob", "Authors"));
        // No policy exists for r9.
        assertFalse(visible("r9", "bob", "Authors"));
    }

    @Test
    void policyDeletedWhileNotCachedHides() throws IOException {
        // stored (e.g. before a restart) but not loaded into the cache
        POLICIES.put("r3", new SearchPolicyObject(JsonObject.parseString("{\"id\":\"r3\",\"ancestors\":\"/f1\",\"tenantID\":\"publictenant\","
                + "\"permissions\":{\"grant\":{\"read\":[\"Authors\"]}}}", false)));
        // Deleting through the cache must also remove the stored entry; otherwise the validator
        // could still load r3 and see its grant.
        CACHE.deleteDocument("r3");
        assertFalse(visible("r3", "bob", "Authors"));
    }
}
