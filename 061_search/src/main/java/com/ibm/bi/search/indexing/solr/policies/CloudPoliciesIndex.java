/*
 * Stores and looks up policy objects as documents in the Solr policies collection, asking the
 * factory for a new Solr handler on each call. A read queries by one id and turns the first result
 * into a SearchPolicyObject, or returns null when nothing matches. No local state is kept, so
 * deleting storage does nothing.
 */
package com.ibm.bi.search.indexing.solr.policies;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.indexing.solr.SolrHandlerFactory;
import com.ibm.bi.search.indexing.solr.SolrQueryFactory;

import java.util.Arrays;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Index for policies in solr cloud.
 */
public class CloudPoliciesIndex implements PoliciesIndex {

    private final SolrHandlerFactory solrFactory;
    private final SolrQueryFactory queryFactory;

    public CloudPoliciesIndex() {
        this(new SolrHandlerFactory());
    }

    protected CloudPoliciesIndex(SolrHandlerFactory solrFactory) {
        this.solrFactory = solrFactory;
        queryFactory = new SolrQueryFactory();
    }

    @Override
    public void savePolicy(String id, SearchPolicyObject policyObject) {
        solrFactory.createSolrHandler()
            .updateDocument(IndexNames.POLICIES.toString(), policyObject.toJson());
    }

    @Override
    public void deletePolicy(String id) {
        solrFactory.createSolrHandler().deleteDocument(IndexNames.POLICIES.toString(), id);
    }

    @Override
    public SearchPolicyObject getPolicy(String id) {
        // The query names a single id, and extractDocumentFromResult ignores any results after the
        // first.
        QueryResult response = solrFactory.createSolrHandler().query(
            IndexNames.POLICIES.toString(),
            queryFactory.createQueryByIds(Arrays.asList(id))
        );
        return buildPolicyObject(extractDocumentFromResult(response));
    }

    /**
     * Returns the first entry of the "results" array in the response JSON, or null when that array
     * is missing or empty.
     */
    private static JsonObject extractDocumentFromResult(QueryResult response) {
        JsonArray results = response.toJSON().getArray("results");
        if (CollectionUtils.isNotEmpty(results)) {
            return results.getObject(0);
        }
        return null;
    }

    private static SearchPolicyObject buildPolicyObject(JsonObject document) {
        return document != null ? new SearchPolicyObject(document) : null;
    }

    @Override
    public boolean hasPolicy(String id) {
        // Runs the same Solr query as getPolicy, so each existence check costs a round trip to
        // Solr.
        return getPolicy(id) != null;
    }

    @Override
    public void deleteStorage() {
        //nothing to do, no local storage is kept.
    }
}
