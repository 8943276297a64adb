package com.ibm.bi.search.solr.query;

import com.ibm.bi.search.handlers.common.SearchQueryParameters;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;
import com.ibm.bi.search.util.SearchConfig;
import com.ibm.bi.search.util.SearchFieldUtils;
import com.ibm.bi.search.util.SearchUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds the Search Query to be used by Solr
 *
 */
public class SearchQueryBuilder extends AbstractQueryBuilder {
    
    // Query term used to match all documents when no term is given
    private static final String WILDCARD = "*";

    // Empty string means to not do QF (Query Fields) parameter
    private static final String NO_QUERY_FIELDS = "";

    private final SearchQueryParameters queryParams;
    
    public SearchQueryBuilder(SearchQueryParameters queryParams) {
        super();
        this.queryParams = queryParams;
    }
    
    @Override
    public boolean shouldReturnEmptyResult() {
        
        // A whitespace-only term short-circuits the search even when facets or filters are given.
        // A null term with filters still searches, using the wildcard.
        return (queryExistsButIsEmpty() || allSearchableValuesAreEmpty());
    }
    
    /*
     * Method returns true when query exists as a parameter but is empty (eg zero length string)
     */
    private boolean queryExistsButIsEmpty() {
        // A non-null term that is blank after trimming, such as "  ", counts as present but empty.
        return ((queryParams.getQueryTerm() != null && queryParams.getQueryTerm().trim().isEmpty()));
    }

    /**
     * Method checks whether all search parameters are empty so search will not be performed
     * @return whether query term, facets and filters are all empty
     */
    private boolean allSearchableValuesAreEmpty() {
        return (
            StringUtils.isEmpty(queryParams.getQueryTerm()) && 
            CollectionUtils.isEmpty(queryParams.getFacet()) &&
            CollectionUtils.isEmpty(queryParams.getFilters())
        );
    }

    @Override
    public String getIndexId() {
        return queryParams.getIndexId();
    }
    
    @Override
    public String getQueryTerm() {
        if (StringUtils.isEmpty(queryParams.getQueryTerm())) {
            // A null or empty term becomes "*" so that facet-only or filter-only searches match
            // all documents.
            return WILDCARD;
        }
        return SearchUtils.escapeSolrKeywords(queryParams.getQueryTerm());
    }
    
    @Override
    public int getQueryResults() {
        return queryParams.getMaxResults();
    }
    
    /**
     * Creates the query fields (qf) parameter. If a simple query (not a phrase query) is submitted,
     * it will search using the searchable fields from the search schema. If it is a phrase query, then only
     * the phrase searchable fields are searched. If no such fields exist for the given core, an empty
     * parameter is returned and query terms are passed into Solr without qualifying against fields.
     * @return query fields in a string that can be passed in as request parameters
     */
    @Override
    public String getQueryFields() {
        Set<String> queryFields = new HashSet<>();
        // The phrase check runs on the raw term, before Solr keywords are escaped.
        if (SearchUtils.isPhraseQuery(queryParams.getQueryTerm())) {
            queryFields.addAll(SearchFieldUtils.getPhraseSearchableFields(getIndexId()));
        } else {
            queryFields.addAll(SearchFieldUtils.getSearchableFields(getIndexId()));
        }
        if (queryFields.isEmpty()) {
            // An empty qf leaves the terms unqualified, so Solr applies its default field
            // handling.
            return NO_QUERY_FIELDS;
        }
        // Create query fields parameter
        FieldsParameterBuilder fieldsBuilder = new FieldsParameterBuilder(
            getIndexId(),
            queryFields, 
            getLanguagesParameter()
        );
        return fieldsBuilder.buildBoostedQF();
    }

    /**
     * Create the filters list for the solr query
     * @return the filters list (fq)
     */
    @Override
    public List<String> getQueryFilters() {
        // Create the Filters parameter builder
        FilterParameterBuilder filterBuilder = new FilterParameterBuilder(
            getIndexId(),
            getFilterParameter(),
            queryParams.getHideInternal(), 
            queryParams.getScope(), 
            queryParams.getAncestors(), 
            getLanguagesParameter()
        );

        // Create the Filter Queries list
        List<String> filterQueries = new ArrayList<>();
        // The document security filter is only put into the query when permission checks are not
        // done as a post-filter. It always comes before the other filters.
        if (!SearchConfig.isPostFilterPermissionCheckEnabled()) {
            filterQueries.add("{!cmDocSecurityFilter}");
        }
        filterQueries.add(filterBuilder.buildFQ());

        return filterQueries;
    }

    @Override
    public boolean getQueryFacet() {
        return true;
    }

    @Override
    public void setFacetProperties(SolrQueryParameters parameters) {
        // Without requested facets, no facet parameters are added at all.
        if (getFacetParameter().isEmpty()) {
            return;
        }
        // Build facet parameters
        FacetParameterBuilder facetBuilder = new FacetParameterBuilder(
            queryParams.getFacet()
        );
        mapFacetsToQueryParameters(parameters, facetBuilder.buildFacetFieldsAndLimits());
    }

    private static void mapFacetsToQueryParameters(SolrQueryParameters solrQueryParams, Map<String, String> facetFields) {
        for (Map.Entry<String, String> entry : facetFields.entrySet()) {
            String fieldName = entry.getKey();
            String fieldLimit = entry.getValue();
            solrQueryParams.put("facet.field", fieldName);
            // Each field gets its own limit key. For example, field "type" with limit "10" gives
            // "f.type.facet.limit" = "10".
            solrQueryParams.put(String.format("f.%s.facet.limit", fieldName), fieldLimit);
        }
    }

    private List<String> getFilterParameter() {
        if (CollectionUtils.isEmpty(queryParams.getFilters())) {
            return Collections.emptyList();
        }
        return queryParams.getFilters();
    }

    protected List<String> getFacetParameter() {
        if (CollectionUtils.isEmpty(queryParams.getFacet())) {
            return Collections.emptyList();
        }
        return queryParams.getFacet();
    }

    private Set<String> getLanguagesParameter() {
        // The lang value is split on "|"; for example, "en|fr" gives {en, fr}. An empty value
        // means all supported languages.
        return (StringUtils.isEmpty(queryParams.getLang()) ? 
            languageHandler.getSupportedLanguages() :
            Collections.unmodifiableSet(
                new HashSet<>(Arrays.asList(queryParams.getLang().split("\\|")))
            )
        );
    }

    @Override
    public boolean isHighlightingRequested() {
        // Highlighting is only requested when the return fields name "highlighting"; null return
        // fields mean no highlighting.
        return (
            (queryParams.getReturnFields() != null) &&
            queryParams.getReturnFields().contains("highlighting")
        );
    }



}
