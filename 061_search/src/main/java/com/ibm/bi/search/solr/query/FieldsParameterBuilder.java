package com.ibm.bi.search.solr.query;

import com.ibm.bi.search.util.BoostBuilder;
import com.ibm.bi.search.util.SearchFieldUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds and holds the {@code qf} value(s) for a {@link SolrQueryParameters}.
 * Processes different field input types to support the multi-language
 * transformation for fields whose values are translated.
 * 
 */
public class FieldsParameterBuilder {

    /**
     * Constant for multi-language field name transformation.
     * i.e. teststring_en
     */
    private static final String MULTILINGUAL_FIELD_TEMPLATE = "%s_%s";
    private static final String WHITESPACE = " ";
    
    private final String indexId;
    private final Set<String> fields;
    private final Set<String> languages;
    
    public FieldsParameterBuilder(String indexId, Set<String> fields, Set<String> languages) {
        this.indexId = indexId;
        // indexId and languages must be assigned before the transformation below, because it reads
        // both; moving these lines after it would pass nulls.
        this.languages = languages;
        this.fields = applyMultilingualTransformation(fields);
    }
    
    /**
     * A multilingual field is replaced by one field per language. Example: title with en and fr
     * becomes title_en and title_fr. With an empty language set, such a field is dropped.
     */
    private Set<String> applyMultilingualTransformation(Set<String> originalFields) {
        Set<String> multilingualFields = new HashSet<>();
        
        for( String field: originalFields ) {
            if(SearchFieldUtils.isMultilingualField(indexId, field)) {
                addMultilingualField(multilingualFields, field);
            } else {
                multilingualFields.add(field);
            }
        }
        
        return multilingualFields;
    }
    
    private void addMultilingualField(Set<String> originalFields, String baseField) {
        for( String language: languages ){
            originalFields.add(String.format(MULTILINGUAL_FIELD_TEMPLATE, baseField, language));
        }
    }
    
    /**
     * Builds the {@code qf} that applies name(s) boosting to the query.
     * 
     * @return the {@code qf} that applies name boosting.
     */
    public String buildBoostedQF() {
        return generateQFString(applyBoostTransformation());
    }
    
    /**
     * Builds the {@code qf} with no name boosting.
     * 
     * @return the {@code qf} with no name boosting.
     */
    public String buildQF() {
        return generateQFString(fields);
    }
    
    private Set<String> applyBoostTransformation() {
        BoostBuilder boostBuilder = new BoostBuilder();
        return boostBuilder.createSearchBoosts(fields);
    }
    
    private static String generateQFString( Set<String> boostedFields) {
        // Fields are joined by single spaces in HashSet iteration order, which is unspecified. An
        // empty set gives an empty string.
        return String.join(WHITESPACE, boostedFields).trim();
    }


}
