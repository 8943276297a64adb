/*
 * Search-request parameters that add facets, a language and two flags. A request counts as empty
 * when its term is whitespace only, or when term, facets and filters are all absent or empty.
 */
package com.ibm.bi.search.handlers.common;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SearchQueryParameters extends QueryParameters {
    private List<String> facet;
    private String lang;
    private boolean ignoreHiddenAncestor;
    private boolean hideUnknown;    

    public List<String> getFacet() {
        return facet;
    }

    public void setFacet(List<String> facet) {
        this.facet = facet;
    }

    @Override
    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
    
    public void setIgnoreHiddenAncestor(boolean ignoreHiddenAncestor) {
        this.ignoreHiddenAncestor = ignoreHiddenAncestor;
    }
    
    public boolean getIgnoreHiddenAncestor() {
        return this.ignoreHiddenAncestor;
    }

    public void setHideUnknown(boolean hideUnknown) {
        this.hideUnknown = hideUnknown;
    }
    
    public boolean getHideUnknown() {
        return this.hideUnknown;
    }
    
    @Override
    public boolean isEmpty() {
        // Examples: a term of "  " is empty even with facets set. A null term with one filter is
        // not empty. A null term with null or empty facets and filters is empty.
        return queryExistsButIsEmpty() || allSearchableValuesAreEmpty();
    }

    private boolean queryExistsButIsEmpty() {
        // The base setter never stores an empty string, so this catches terms that are all
        // whitespace.
        return getQueryTerm() != null && getQueryTerm().trim().isEmpty();
    }

    private boolean allSearchableValuesAreEmpty() {
        return StringUtils.isEmpty(getQueryTerm()) &&
                CollectionUtils.isEmpty(getFacet()) &&
                        CollectionUtils.isEmpty(getFilters());
    }
}
