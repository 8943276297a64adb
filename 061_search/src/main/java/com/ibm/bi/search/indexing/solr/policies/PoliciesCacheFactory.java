/*
 * Every factory instance returns the one cache built at class initialization.
 */
package com.ibm.bi.search.indexing.solr.policies;

public class PoliciesCacheFactory {

    private static final PoliciesCache CACHE = new PoliciesCache();

    public PoliciesCache getPoliciesCache() {
        return CACHE;
    }
}
