/*
 * Contract for query builders: build returns the Solr parameters, assembled from the term, rows,
 * fields, filters, facet and highlighting values that the other methods supply.
 */
package com.ibm.bi.search.solr.query;

import com.ibm.bi.search.handlers.common.SolrQueryParameters;

import java.util.List;

public interface QueryBuilder
{
    SolrQueryParameters build();

    boolean shouldReturnEmptyResult();

    String getIndexId();

    String getQueryTerm();

    int getQueryResults();

    String getQueryFields();

    List<String> getQueryFilters();

    boolean getQueryFacet();

    void setFacetProperties(SolrQueryParameters parameters);

    boolean isHighlightingRequested();
}
