/*
 * Assembles the Solr request parameters for a query from the QueryBuilder hooks that subclasses
 * implement. build starts from an empty SolrQueryParameters and returns it untouched when the
 * subclass asks for an empty result. Otherwise it fills the core edismax parameters and then adds
 * faceting and highlighting if requested. For the CM index only, it also adds a boost query that
 * favours exact name matches.
 */
package com.ibm.bi.search.solr.query;

import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;
import com.ibm.bi.search.language.SolrLanguageHandler;
import com.ibm.bi.search.util.SearchConfig;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract base query builders which are subclassed to handle different
 * query scenarios.
 */
public abstract class AbstractQueryBuilder implements QueryBuilder {
    
    /**
     * Formats a field, a quoted term and a boost with one decimal place. For example, the term abc
     * gives the exact-name field followed by :"abc"^25.0.
     */
    private static final String BOOST_QUERY_TEMPLATE = "%s:\"%s\"^%.1f";
    private static final float EXACT_NAME_BOOST_FACTOR = 25.0f;
    
    protected static final String DOC_SECURITY_FILTER = "{!cmDocSecurityFilter}";
    
    protected final SolrLanguageHandler languageHandler;
    
    public AbstractQueryBuilder() {
        languageHandler = new SolrLanguageHandler();
    }
    
    @Override
    public SolrQueryParameters build() {
        
        SolrQueryParameters parameters = new SolrQueryParameters();
        
        // An empty parameter set carries no q, so none of the later parameters are added.
        if (shouldReturnEmptyResult()) {
            return parameters;
        }
        
        parameters.put("q", getQueryTerm());
        parameters.put("q.op", getQueryOperator());
        parameters.put("rows", getQueryResults());
        parameters.put("qf", getQueryFields());
        parameters.put("fq", getQueryFilters());
        parameters.put("defType", "edismax");
        parameters.put("fl", "* score");
        
        if (getQueryFacet()) {
            parameters.put("facet", "true");
            setFacetProperties(parameters);
        }
        
        // Asks for one snippet per document over all fields. An hl.fragsize of 0 makes Solr
        // highlight the whole field value instead of a fragment.
        if (isHighlightingRequested()) {
            parameters.put("hl", true);
            parameters.put("hl.snippets", 1);
            parameters.put("hl.fl", "*");
            parameters.put("hl.fragsize", "0");
        }
        
        if (shouldAddBoostQueryParameter()) {    
            parameters.put("bq", getBoostQuery());
        }
        
        return parameters;
    }

    private boolean shouldAddBoostQueryParameter() {
        return IndexNames.CM.toString().equals(getIndexId());
    }
    
    private String getBoostQuery() {
        
        // Locale.US keeps a point as the decimal separator in the boost, where some default
        // locales would print a comma.
        return String.format(Locale.US, BOOST_QUERY_TEMPLATE, FieldNames.NAME_EXACT.toString(), escapeQuotes(getQueryTerm()), EXACT_NAME_BOOST_FACTOR);
    }
    
    private String escapeQuotes(String term) {
        // Embedded quotes are backslash-escaped so the term stays one phrase: a"b becomes a\"b. A
        // null or empty term becomes an empty phrase.
        return StringUtils.isNotEmpty(term) ? term.replace("\"", "\\\"") : "";
    }
    
    private String getQueryOperator() {
        return SearchConfig.getQueryOperator();
    }
    
}
