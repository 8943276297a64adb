package com.ibm.bi.search.constants;

public class QueryConstants {

    public static final String QUERY = "q"; //The main query to be executed
    public static final String QUERY_OP = "q.op"; //Default operator for query
    public static final String QUERY_OP_AND = "AND";
    public static final String QUERY_OP_OR = "OR";
    public static final String DEFTYPE = "defType"; //Allows us to set the query parser for the request handler
    public static final String ROWS = "rows"; //Number of rows to return. Default is 10.
    public static final String FILTER_QUERY = "fq"; // A query string that defines a filter for the search, restricting the super set 

    // Param for highlight
    public static final String HIGHLIGHT = "hl";
    public static final String HIGHLIGHT_SNIPPETS = "hl.snippets"; // max highlight fragments to return. no fragments will be created if 0. default 1
    public static final String HIGHLIGHT_FIELDS = "hl.fl";
    public static final String HIGHLIGHT_FRAGSIZE = "hl.fragsize";     //default 100. The length of the fragment. If regex fragmenter is set, this property is defining the pattern to match.

    // Params for facets
    public static final String QUERY_FIELDS = "qf";
    /**
     * Value for DEFTYPE; QUERY_FIELDS and BOOST_QUERY take effect when this parser is selected.
     */
    public static final String EDISMAX_QPARSER = "edismax";
    public static final String FACET = "facet"; // facet if true
    public static final String FACET_FIELD = "facet.field"; // facet field list
    /**
     * Format pattern: String.format(FACET_FIELD_LIMIT, "type") gives "f.type.facet.limit", Solr's
     * per-field override of the facet limit.
     */
    public static final String FACET_FIELD_LIMIT = "f.%s.facet.limit";  // specifies the maximum facets to return per facet field

    public static final String START = "start"; // Where to start searched documents.
    public static final String RETURN_FIELDS = "fl";
    public static final String BOOST_QUERY = "bq"; // is query boost, which boost documents
    public static final String WILDCARD = "*";
    /**
     * Joins a field and a value into a term, e.g. "type" + COLON + "folder" gives "type:folder".
     */
    public static final String COLON = ":";
    
    private QueryConstants() {
    }
}
