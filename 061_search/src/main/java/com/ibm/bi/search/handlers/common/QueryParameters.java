/*
 * Mutable holder for the values that query requests share: index, term, return fields, filters,
 * hiding mode, ancestors, scope and result count. Subclasses supply the language and decide what
 * counts as an empty query. Two setters normalise their input. The term setter stores null for an
 * empty string. The result-count setter maps 0 to the default, keeps 1 to 10000, and rejects
 * anything else with an error rather than clamping it.
 */
package com.ibm.bi.search.handlers.common;

import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class QueryParameters {
    /**
     * Used when no count is ever set, and when a count of 0 is requested.
     */
    private static final int DEFAULT_NUM_RESULTS = 1000;
    /**
     * Largest count accepted; anything above it throws rather than being reduced to this value.
     */
    private static final int MAX_NUM_RESULTS = 10000;

    private String indexId;
    private String queryTerm;
    private String returnFields;
    private List<String> filters;
    private HideInternal hideInternal;
    private String ancestors;
    private String scope;

    private int maxResults = DEFAULT_NUM_RESULTS;

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getQueryTerm() {
        return queryTerm;
    }

    public void setQueryTerm(String term) {
        // Null and empty both store null, so getQueryTerm never returns an empty string.
        // Whitespace-only terms are stored unchanged.
        this.queryTerm = StringUtils.isEmpty(term) ? null : term;
    }

    public abstract boolean isEmpty();

    public abstract String getLang();

    public int getMaxResults() {
        return this.maxResults;
    }

    public void setMaxResults(int maxResults) {
        // The check runs before assignment, so a rejected count throws here and the previous value
        // stays.
        this.maxResults = getBoundaryAdjustedResultCount(maxResults);
    }

    /**
     * Examples: 0 gives 1000, 250 gives 250 and 10000 gives 10000. Both 10001 and -5 throw a
     * SearchException with status 400 that names the requested value and the limit.
     */
    private static int getBoundaryAdjustedResultCount(int requestedResultCount) {
        if (requestedResultCount == 0) {
            return DEFAULT_NUM_RESULTS;
        }

        if (requestedResultCount > 0 && requestedResultCount <= MAX_NUM_RESULTS) {
            return requestedResultCount;
        }

        /* throw an error */
        throw new SearchException(SearchMessageKeys.UNSUPPORTED_RESULT_COUNT, String.valueOf(requestedResultCount),
                                  String.valueOf(MAX_NUM_RESULTS), 400);
    }

    public String getReturnFields() {
        return returnFields;
    }

    public void setReturnFields(String returnFields) {
        this.returnFields = returnFields;
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

    public HideInternal getHideInternal() {
        return hideInternal;
    }

    public void setHideInternal(HideInternal hideInternal) {
        this.hideInternal = hideInternal;
    }

    public void setAncestors(String ancestors) {
        this.ancestors = ancestors;
    }

    public String getAncestors() {
        return ancestors;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return this.scope;
    }
}
