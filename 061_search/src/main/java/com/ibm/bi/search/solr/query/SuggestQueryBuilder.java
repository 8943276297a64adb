/*
 * Builds the Solr suggest query from SuggestQueryParameters. The escaped term is matched against
 * four fixed name fields, boosted across every supported language, and narrowed by the request's
 * filters, hide-internal setting and ancestors, with no scope. An empty or null term yields an
 * empty result. Faceting and highlighting are always off.
 */
package com.ibm.bi.search.solr.query;

import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;
import com.ibm.bi.search.handlers.common.SuggestQueryParameters;
import com.ibm.bi.search.util.SearchConfig;
import com.ibm.bi.search.util.SearchUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds the Suggest Query to be used by Solr
 *
 */
public class SuggestQueryBuilder extends AbstractQueryBuilder {
    
    // Constants
    private static final Set<String> SUGGEST_QUERY_FIELDS = new HashSet<>(
        Arrays.asList(
            FieldNames.NAME.toString(),
            FieldNames.NAME_EXACT.toString(),
            FieldNames.NAME_PARTIAL.toString(),
            FieldNames.NAME_WHITESPACE.toString()
        )
    );

    // Instance Variables
    private final SuggestQueryParameters suggestParams;

    public SuggestQueryBuilder(SuggestQueryParameters suggestParams) {
        super();
        this.suggestParams = suggestParams;
    }
    
    @Override
    public boolean shouldReturnEmptyResult() {
        // Only a null or zero-length term counts as empty; a whitespace-only term still runs,
        // unlike the search builder's trimmed check.
        return StringUtils.isEmpty(suggestParams.getQueryTerm());
    }

    @Override
    public String getIndexId() {
        return suggestParams.getIndexId();
    }

    @Override
    public String getQueryTerm() {
        return SearchUtils.escapeSolrKeywords(suggestParams.getQueryTerm());
    }

    @Override
    public int getQueryResults() {
        return suggestParams.getMaxResults();
    }

    /**
     * There is no phrase-query branch: every term is matched against the same four name fields.
     */
    @Override
    public String getQueryFields() {
        // Create query fields parameter
        FieldsParameterBuilder fieldsBuilder = new FieldsParameterBuilder(
            getIndexId(),
            SUGGEST_QUERY_FIELDS, 
            getLanguagesParameter()
        );
        return fieldsBuilder.buildBoostedQF();
    }

    @Override
    public List<String> getQueryFilters() {
        // Create the Filters parameter builder, which will return just the Filter Query to restrict to allowed objects
        FilterParameterBuilder filterBuilder = new FilterParameterBuilder(
            getIndexId(),
            getFilterParameter(),
            suggestParams.getHideInternal(),
            null, // no scope
            suggestParams.getAncestors(), 
            getLanguagesParameter()
        );

        // Create the Filter Queries list
        List<String> filterQueries = new ArrayList<>();
        // The security filter query is added only when post-filter permission checking is
        // disabled; the built filter query is always appended after it.
        if (!SearchConfig.isPostFilterPermissionCheckEnabled()) {
            filterQueries.add("{!cmDocSecurityFilter}");
        }
        filterQueries.add(filterBuilder.buildFQ());

        return filterQueries;
    }

    @Override
    public boolean getQueryFacet() {
        return false;
    }

    @Override
    public void setFacetProperties(SolrQueryParameters params) {
        // Always throws, so callers must check getQueryFacet, which returns false here, before
        // calling this.
        throw new UnsupportedOperationException();
    }

    private List<String> getFilterParameter() {
        // A null or empty filter list becomes an immutable empty list, so the filter builder never
        // receives null.
        if (CollectionUtils.isEmpty(suggestParams.getFilters())) {
            return Collections.emptyList();
        }
        return suggestParams.getFilters();
    }

    /**
     * No language is read from the request; the suggest query always uses the full supported set.
     */
    private Set<String> getLanguagesParameter() {
        return languageHandler.getSupportedLanguages();
    }

    @Override
    public boolean isHighlightingRequested() {
        return false;
    }

}
