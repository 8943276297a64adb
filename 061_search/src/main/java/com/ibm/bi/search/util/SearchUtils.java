package com.ibm.bi.search.util;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.search.constants.ObjectTypes;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchUtils {

    private static final String QUOTE_CHARACTER = "\""; 

    private SearchUtils() {
        // empty constructor
    }

    /**
     * Returns true if queryTerm is a PhraseQuery issued by the user. Terms will
     * generally be in the format "term" to indicate a phrase query.
     * 
     * @param queryTerm
     */
    public static boolean isPhraseQuery(String queryTerm) {
        // Requiring a length over 1 stops a lone quote character from counting as both the opening
        // and the closing quote. Two quotes with nothing between them still count.
        return StringUtils.isNotEmpty(queryTerm) && queryTerm.length() > 1 && queryTerm.startsWith(QUOTE_CHARACTER) && queryTerm.endsWith(QUOTE_CHARACTER);
    }

    /**
     * Returns true if the type is a parent of output.
     * 
     * @param type
     */
    public static boolean isParentTypeOfOutput(String type) {
        return ObjectTypes.ANALYSIS.toString().equals(type) || ObjectTypes.QUERY.toString().equals(type)
                || ObjectTypes.REPORT.toString().equals(type) || ObjectTypes.INTERACTIVE_REPORT.toString().equals(type)
                || ObjectTypes.REPORT_TEMPLATE.toString().equals(type);
    }

    /**
     * Escapes special characters in an unquoted query term to ensure Solr
     * processes the terms correctly
     * 
     * @param queryTerm
     */
    public static String escapeSolrKeywords(String queryTerm) {
        // Escape these: + - & | ! ( ) { } [ ] ^ ~ * ? : \ /
        queryTerm = queryTerm.replaceAll("[+\\-!(){}\\[\\]^~*?:/\\\\|&]", "\\\\$0");
        // Escape Lucene operators AND, OR, and NOT
        queryTerm = queryTerm.replaceAll("\\b(AND|OR|NOT)\\b", "\\\\$1");
        // Characters are escaped before operators. In the reverse order, the backslash added
        // before AND, OR or NOT would itself be escaped. Example: a+b OR c becomes a\+b \OR c.
        // Matching is case-sensitive and by whole word, so "or" and ORDER stay unchanged.
        return queryTerm;
    }

    public static boolean listContainsAny(JsonArray listToCheck, List<String> values) {
        // A null list, null values or empty values all give false.
        if (values != null && listToCheck != null) {
            for (String value : values) {
                if (listToCheck.contains(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
