/*
 * Turns pipe-delimited filter strings, plus request-level settings, into one Solr fq string.
 * buildFQ splits each filter into a field and terms and escapes parentheses. It then dispatches by
 * field type: multilingual fields expand into one clause per language, date and int fields become
 * a range, and all others become per-term clauses. After that it appends visibility, internal,
 * hidden, scope and ancestor clauses drawn from the constructor arguments and RequestContext.
 * filterTemplate is shared mutable state: getFilterField sets it for each filter and
 * handleGenericFilter reads it, so for any one filter they must run in that order.
 */
package com.ibm.bi.search.solr.query;

import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.handlers.common.HideInternal;
import com.ibm.bi.search.util.RequestContext;
import com.ibm.bi.search.util.SearchFieldUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds and holds the {@code fq} value(s) for a {@link SolrQueryParameters}.
 * Creates {@code fq}(s) from both input filter(s) and current request context
 * properties, such as visibility and internal.
 */
public class FilterParameterBuilder {

    private final static String DASH_CHAR = "-";
    private final static String QUOTE_CHAR = "\"";
    private static final String MULTILINGUAL_FIELD_TEMPLATE = "%s_%s";
    /**
     * With mime_type and txt, FILTER_TEMPLATE gives (mime_type:txt). NEGATE_FILTER_TEMPLATE gives
     * (*:* AND -mime_type:txt), where *:* gives the purely negative clause a full set to subtract
     * from.
     */
    private static final String FILTER_TEMPLATE = "(%s:%s)";
    private static final String NEGATE_FILTER_TEMPLATE = "(*:* AND -%s:%s)";
    private static final String WRAP_TEMPLATE = "(%s)";
    /**
     * A range needs at least a minimum and a maximum. Optional third and fourth terms set the
     * lower and upper inclusiveness.
     */
    private static final int RANGE_FILTER_TERMS_MINIMAL = 2;
    private static final String DEFAULT_INCLUSIVENESS = "true";
    /**
     * Null means no clause. addFilterIfValid drops null and empty strings alike.
     */
    private static final String NO_FILTER = null;
    private final static String AND = " AND ";
    private final static String OR = " OR ";
    private final String indexId;
    private final List<String> filters;
    private final HideInternal hideInternal;
    private final Set<String> languages;
    private final String scope;
    private final String ancestors;
    /**
     * Overwritten by getFilterField for every input filter, so it only ever describes the filter
     * currently being built.
     */
    private String filterTemplate;

    public FilterParameterBuilder(String indexId, List<String> filters, 
            HideInternal hideInternal, String scope, String ancestors, Set<String> languages) {
        this.indexId = indexId;
        this.filters = filters;
        this.hideInternal = hideInternal;
        this.languages = languages;
        this.scope = scope;
        this.ancestors = ancestors;
        
        this.filterTemplate = FILTER_TEMPLATE;
    }
    
    /**
     * Builds the {@code fq} value, combining all filters with AND
     * into a single string.
     * 
     * @return the combined {@code fq} value.
     */
    public String buildFQ() {
        
        // Each input filter is "field|term|term...". The terms of one filter are ORed (ANDed when
        // negated), and every resulting filter is wrapped in parentheses and ANDed. filters must be non-null. The
        // result is empty only when no part yields a filter.
        List<String> fq = new ArrayList<String>();
        
        for (String filter : filters) {
            
            List<String> fieldAndTerms = splitFilterValues(filter);
            
            // Java evaluates arguments left to right, so getFilterField sets filterTemplate before
            // handleGenericFilter reads it inside this call.
            String solrFilter = createSolrFilterFromLuceneFilter(getFilterField(fieldAndTerms), getFilterTerms(fieldAndTerms));
            addFilterIfValid(fq, solrFilter);
        }
        
        // The request-level clauses always follow the input filters, in this fixed order.
        addFilterIfValid(fq, createSolrFilterFromHideInternal());
        addFilterIfValid(fq, createSolrFilterFromHidden());
        addFilterIfValid(fq, createSolrFilterFromScope());
        addFilterIfValid(fq, createSolrFilterFromAncestors());
        
        // Each part has already been wrapped again by addFilterIfValid. For example, a generic
        // filter type|a|b contributes ((type:a) OR (type:b)).
        return String.join(AND, fq);
    }
    
    private List<String> splitFilterValues(String values) {
        // split drops trailing empty strings, so type|a| gives [type, a]. A leading pipe, as in
        // |a, gives an empty field, which later yields no clause.
        return Arrays.asList(values.split("\\|"));
    }
    
    private String getFilterField(List<String> fieldAndTerms) {
        
        String filterField = fieldAndTerms.get(0);
        // Reset for every filter so that a previous negated filter does not carry its template
        // into the next one.
        filterTemplate = FILTER_TEMPLATE;
        
        if (isNegateFilter(filterField)) {
            // Only the first dash is removed, so --x keeps one dash in the field name.
            filterField = filterField.substring(1);
            filterTemplate = NEGATE_FILTER_TEMPLATE;
        }
        
        return filterField;
    }
    
    private static List<String> getFilterTerms(List<String> fieldAndTerms) {
        // A view of everything after the field. It is empty when the filter held only a field
        // name.
        return fieldAndTerms.subList(1, fieldAndTerms.size());
    }
    
    private String createSolrFilterFromLuceneFilter(String field, List<String> terms) {
        
        // A bare field such as type, or an empty field such as |a, yields no clause.
        if (StringUtils.isEmpty(field) || CollectionUtils.isEmpty(terms)) {
            return NO_FILTER;
        }
        
        // Escaping runs before the type checks, so a field name containing parentheses is looked
        // up in its escaped form.
        field = escapeGroupingChars(field);
        terms = escapeGroupingChars(terms);
        
        // Check if multilingual, is range, or is generic
        if (SearchFieldUtils.isMultilingualField(indexId, field)) {
            return handleMultilingualFilter(field, terms);
        } else if (isRangeField(field)) {
            return handleRangeFilter(field, terms);
        } else {
            return handleGenericFilter(field, terms);
        }
    }

    private boolean isRangeField(String field) {
        return SearchFieldUtils.isDateField(indexId, field) || SearchFieldUtils.isIntField(indexId, field);
    }
    
    private static List<String> escapeGroupingChars(List<String> values) {
        List<String> escaped = new ArrayList<String>(values.size());
        for (String value : values) {
            escaped.add(escapeGroupingChars(value));
        }
        return escaped;
    }
    
    /**
     * Puts a backslash before each ( and ). An existing backslash is copied together with the
     * character after it, so text that is already escaped is not escaped twice, and a lone
     * trailing backslash is doubled. For example, a(b\)c becomes a\(b\)c, and ab\ becomes ab\\.
     */
    private static String escapeGroupingChars(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append(c);
                if (i + 1 < value.length()) {
                    sb.append(value.charAt(++i));
                } else {
                    sb.append('\\');
                }
            } else {
                if (c == '(' || c == ')') {
                    sb.append('\\');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private String handleMultilingualFilter(String fieldName, List<String> filterTerms) {
        
        List<String> multilingualFilters = new ArrayList<String>();
        
        for (String filter : filterTerms) {
            // Terms with a space become phrases before the per-language expansion. The language
            // clauses of one term are ORed, and the terms are ORed too, so a match in any language
            // for any term passes.
            filter = buildPhraseFilter(filter);
            multilingualFilters.add(buildTermFilterPerLanguage(fieldName, filter));
        }
        
        return String.join(OR, multilingualFilters);
    }

    private static String buildPhraseFilter(String filter) {
        // a b splits into two parts and is quoted as "a b", while ab is left unchanged.
        if (filter.split(" ").length > 1) {
            return putInQuotes(filter);
        }
        
        return filter;
    }
    
    private static String putInQuotes(String s) {
        String quoted = s;
        
        // A quote is added only on a side that lacks one, so "a b keeps its opening quote and
        // gains only a closing one.
        if (!quoted.startsWith(QUOTE_CHAR)) {
            quoted = QUOTE_CHAR + quoted;
        }
        
        if (!quoted.endsWith(QUOTE_CHAR)) {
            quoted = quoted + QUOTE_CHAR;
        }
        
        return quoted;
    }
    
    private String buildTermFilterPerLanguage(String fieldName, String term) {
        
        List<String> filtersPerLanguage = new ArrayList<String>();
        
        // Example: field title, languages en and fr, and term x give (title_en:x) OR (title_fr:x),
        // in the set's iteration order.
        for (String language : languages) {
            String multilingualFieldName = String.format(MULTILINGUAL_FIELD_TEMPLATE, fieldName, language);
            String multilingualTermFilter = String.format(FILTER_TEMPLATE, multilingualFieldName, term);
            
            filtersPerLanguage.add(multilingualTermFilter);
        }
        
        return String.join(OR, filtersPerLanguage);
    }
    
    private static String handleRangeFilter(String fieldName, List<String> filterTerms) {
        
        // A single bound, such as size|5, yields no clause.
        if (filterTerms.size() < RANGE_FILTER_TERMS_MINIMAL) {
            return NO_FILTER;
        }
        
        String minValue = filterTerms.get(0);
        String maxValue = filterTerms.get(1);
        String template = getRangeFilterTemplate(filterTerms);
        
        // Example: size|1|10|false gives size:{1 TO 10], with an exclusive lower bound and the
        // default inclusive upper bound. addFilterIfValid adds the parentheses.
        return String.format(template, fieldName, minValue, maxValue);
    }
    
    private static String getRangeFilterTemplate(List<String> filterTerms) {
        
        boolean lowerBound = getInclusivenessValue(filterTerms, 2);
        boolean upperBound = getInclusivenessValue(filterTerms, 3);
        
        return "%s:" + getLowerBoundInclusiveness(lowerBound) + "%s TO %s" + getUpperBoundInclusiveness(upperBound);
    }
    
    private static boolean getInclusivenessValue(List<String> filterTerms, int index) {
        // A missing flag defaults to inclusive. Any value other than true, ignoring case, counts
        // as exclusive.
        return Boolean.parseBoolean(filterTerms.size() > index ? filterTerms.get(index) : DEFAULT_INCLUSIVENESS);
    }
    
    private static char getLowerBoundInclusiveness(boolean isInclusive) {
        return isInclusive ? '[' : '{';
    }
    
    private static char getUpperBoundInclusiveness(boolean isInclusive) {
        return isInclusive ? ']' : '}';
    }
    
    private String handleGenericFilter(String fieldName, List<String> filterTerms) {
        
        List<String> genericFilters = new ArrayList<String>();
        
        for( String term: filterTerms) {
            genericFilters.add(String.format(filterTemplate, fieldName, term));
        }
        
        // Negated terms are ANDed because each one excludes a single value: -mime_type|txt|html
        // gives (*:* AND -mime_type:txt) AND (*:* AND -mime_type:html). Positive terms are ORed.
        return String.join(NEGATE_FILTER_TEMPLATE.equals(filterTemplate) ? AND : OR, genericFilters);
    }
    
    /**
     * Returns true if the field name begins with "-".
     * An example use: given filter "-mime_type|txt|html|foo"
     * will return everything except txt|html|foo mime types.
     * 
     * @param fieldName the field to check for "-"
     * @return true if the field name begins with "-"
     */
    private static boolean isNegateFilter(String fieldName) {
        return fieldName.startsWith(DASH_CHAR);
    }
    
    private static void addFilterIfValid(List<String> addToList, String filter) {
        
        if (isValidFilter(filter)) {
            // Every surviving clause gets an outer pair of parentheses, so the AND join in buildFQ
            // cannot regroup an inner OR.
            addToList.add(String.format(WRAP_TEMPLATE, filter));
        }
    }
    
    private static boolean isValidFilter(String filter) {
        return StringUtils.isNotEmpty(filter);
    }
    
    private String createSolrFilterFromHideInternal() {
        
        String hideInternalFilter = NO_FILTER;
        List<String> hideInternalFilters;
        
        // Only DEFAULT and ALL add a clause. hideInternal must be non-null, since switching on a
        // null enum throws.
        switch (hideInternal) {
        case DEFAULT :
            hideInternalFilter = createUserVisibilityFilter();
            break;

        case ALL :
            hideInternalFilters = new ArrayList<String>();
            hideInternalFilters.add(createUserVisibilityFilter());
            hideInternalFilters.add(createIsInternalFilter());
            // ALL requires both the visibility clause and a not-internal clause to match.
            hideInternalFilter = String.join(AND, hideInternalFilters);
            break;

        default :
            hideInternalFilter = NO_FILTER;
            break;
        }
        
        return hideInternalFilter;
    }

    private static String createUserVisibilityFilter() {
        
        List<String> userVisFilters = new ArrayList<String>();
        
        // Documents whose visibility is all always pass. When a user store id is known, a second
        // clause also admits documents visible to that id, and the two clauses are ORed and
        // wrapped.
        userVisFilters.add(String.format(FILTER_TEMPLATE, FieldNames.USER_VISIBILITY.toString(), "all"));
        Identity identity = RequestContext.getCurrentIdentity();
        if ((identity != null) && (identity.getUserStoreID() != null)) {
            userVisFilters.add(String.format(FILTER_TEMPLATE, FieldNames.USER_VISIBILITY.toString(), identity.getUserStoreID()));
        }
        
        return String.format(WRAP_TEMPLATE, String.join(OR, userVisFilters));
    }
    
    private static String createIsInternalFilter() {
        
        return String.format(FILTER_TEMPLATE, FieldNames.IS_INTERNAL.toString(), Boolean.FALSE.toString());
    }
    
    private static String createSolrFilterFromHidden() {
        
        String hiddenFilter;
        
        // Hidden documents pass only when the request asks for them and the user may use that
        // preference. Otherwise the hidden field must be false.
        if (RequestContext.getShowHiddenObjects() && RequestContext.getCanUseShowHiddenObjectsPreference()) {
            
            hiddenFilter = NO_FILTER;
            
        } else {
            
            hiddenFilter = String.format(FILTER_TEMPLATE, FieldNames.HIDDEN.toString(), Boolean.FALSE.toString());
        }
        
        return hiddenFilter;
    }
    
    private String createSolrFilterFromScope() {
        
        if (StringUtils.isEmpty(scope)) {
            return NO_FILTER;
        }
        String scopeFilter;
        Identity identity;
        
        // Scope names are matched exactly and case-sensitively. Any other value, or an empty
        // scope, adds no clause.
        switch (scope) {
        case "mycontent":
            // My Content scope depends on calling user's user store id. If there is no current identity set, or the user store id is empty, this results in no filter being created.
            identity = RequestContext.getCurrentIdentity();
            if ((identity != null) && (identity.getUserStoreID() != null)) {
                scopeFilter = String.format(FILTER_TEMPLATE, FieldNames.USER_VISIBILITY.toString(), identity.getUserStoreID());
            } else {
                scopeFilter = NO_FILTER;
            }
            break;
        case "teamcontent":
            // Keeps documents whose visibility is all.
            scopeFilter = String.format(FILTER_TEMPLATE, FieldNames.USER_VISIBILITY.toString(), "all");
            break;
        default:
            scopeFilter = NO_FILTER;
        }

        return scopeFilter;
    }

    private String createSolrFilterFromAncestors() {
        
        String ancestorsFilter = NO_FILTER;
        
        if (StringUtils.isNotEmpty(ancestors)) {
            
            ancestorsFilter = buildAncestorsFilter();
        }
        
        return ancestorsFilter;
    }
    
    private String buildAncestorsFilter() {
        return String.format(FILTER_TEMPLATE, FieldNames.ANCESTORS.toString(), buildAncestorsValues());
    }
    
    private String buildAncestorsValues() {
        
        // Ancestors use the same pipe syntax and escaping as filters. a|b gives (<ancestors
        // field>:(a OR b)), while a single a gives (<ancestors field>:a).
        List<String> ancestorIds = escapeGroupingChars(splitFilterValues(ancestors));
        
        // If single ancestor, return original value.
        if (ancestorIds.size() == 1) {
            return ancestorIds.get(0);
        }
        
        // Else, return OR'ed and wrapped ancestors.
        return String.format(WRAP_TEMPLATE, String.join(OR, ancestorIds));
    }
}
