/*
 * Suggest-request parameters: 5 results unless set otherwise, a null language, and empty when the
 * term is null or blank.
 */
package com.ibm.bi.search.handlers.common;

import org.apache.commons.lang3.StringUtils;

public class SuggestQueryParameters extends QueryParameters {

    private static final int DEFAULT_MAX_RESULTS = 5;
    private static final String USE_DEFAULT = null;

    public SuggestQueryParameters() {
        // Goes through the validating setter; 5 lies within 1 to 10000, so this cannot throw.
        setMaxResults(DEFAULT_MAX_RESULTS);
    }

    @Override
    public String getLang() {
        // Always null for suggest requests.
        return USE_DEFAULT;
    }

    @Override
    public boolean isEmpty() {
        return StringUtils.isBlank((getQueryTerm()));
    }
}
