/*
 * Maps Solr schema and stats property constants to their text: toString returns either the
 * explicit constructor argument, kept in its given camel case, or the constant's name lowercased.
 */
package com.ibm.bi.search.constants;

import java.util.Locale;

/**
 * Constants for Solr schema properties and stats properties.
 */
public enum SchemaProperties {
    
    // Solr schema constants
    VERSION,
	INSTANCE,	
	/**
	 * An explicit name is needed here because lowercasing SEARCH_VERSION would keep the
	 * underscore, giving "search_version" instead of "searchversion".
	 */
	SEARCH_VERSION("searchversion"),
    FIELDS,
    FIELD_TYPES("fieldTypes"),
    DYNAMIC_FIELDS("dynamicFields"),
    COPY_FIELDS("copyFields"),
    OBJECTS,
    OBJECT_IDS("objectIds"),
    DOCUMENTS,
    BATCH,
    DESCENDANTS,
    UNIQUE_KEY("uniquekey"),
    FILTERS,
    CHAR_FILTERS("charFilters"),
    TOKENIZER,
    ANALYZER,
    INDEX_ANALYZER("indexAnalyzer"),
    QUERY_ANALYZER("queryAnalyzer"),
    SOURCE,
    DEST,
    MULTI_VALUED("multiValued"),
    REQUIRED,
    STORED,
    INDEXED,

    // Solr stats
    STATUS,
    INDEX,
	LAST_MODIFIED("lastModified"),
	START_TIME("startTime"),
	USER_PROPS("userProps"),
	OVERLAY,
	SCHEMA;
	
	
	
	
	
    
    private String name;
    
    /**
     * Locale.ENGLISH keeps the result independent of the default locale, so INDEXED yields
     * "indexed" even under a locale with different case rules, such as Turkish.
     */
    private SchemaProperties() {
        this.name = name().toLowerCase(Locale.ENGLISH);
    }
    
    private SchemaProperties(String name) {
        this.name = name;
    }
    
    @Override
    public String toString() {
        return name;
    }

}
