package com.ibm.bi.search.solr.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the {@code facet.field} request parameters from 
 * passed in SearchQueryParameter {@code facets}.
 */
public class FacetParameterBuilder {
    
    private final List<String> facets;
    
    public FacetParameterBuilder(List<String> facets) {
        this.facets = facets;
    }
    
    /**
     * Build the {@code facet.field} corresponding to the 
     * {@code facets} input.  Each facet is a "field|limit" pair;
     * malformed facets are skipped.
     * 
     * @return the field limit pairs.
     */
    public Map<String, String> buildFacetFieldsAndLimits() {
        // Example: "type|10" maps type to 10. "type|", "|10", "type" and "a|b|c" are skipped. A
        // repeated field keeps its last limit, and map order is not that of the input.
        Map<String, String> fieldsAndLimits = new HashMap<String, String>();
        String[] splitFields;
        
        for(String facet: facets ) {
            splitFields = facet.split("\\|");
            if(isValidFacet(splitFields)) {
                fieldsAndLimits.put(splitFields[0], splitFields[1]);
            }
        }
        return fieldsAndLimits;
    }
    

    private static boolean isValidFacet(String[] fieldAndLimit) {
        return fieldAndLimit.length == 2 &&
               StringUtils.isNotEmpty(fieldAndLimit[0]) &&
               StringUtils.isNotEmpty(fieldAndLimit[1]);
    }
}
