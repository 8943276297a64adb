package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specific LinkedHashMap for the Solr Properties
 */
public class SolrProperties extends LinkedHashMap<String, Object> {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    private static final long serialVersionUID = 1L;
    
    /* List of field which are specific to the schema field type and though cannot be added straight into the Solr Schema */
    private static final List<String> PROPERTIES_REQUIRING_SPECIAL_HANDLING = 
            new ArrayList<>(Arrays.asList("analyzer", "indexAnalyzer",
                    "queryAnalyzer", "filters", 
                    "charFilters", "tokenizer"));

    /**
     * Add a mandatory property
     * 
     * @param name
     * @param field 
     */
    public void addMandatoryProperty(String name, JsonObject field) {
        // A missing key and a key mapped to null both count as absent.
        final Object value = field.get(name);

        if (value == null) {
            // Always throws, so a null value is never stored.
            throwSearchException(name);
        }

        put(name, value);
    }

    /**
     * Throw a search exception
     * @param name
     */
    private static void throwSearchException(String name) {
        LOG.debug("The property '{}' is required in the schema.", name);
        throw new SearchException(SearchMessageKeys.FIELD_NULL, name);
    }

    /**
     * Add an optional field
     * @param name
     * @param field 
     */
    public void addOptionalProperty(String name, JsonObject field) {
        final Object value = field.get(name);
        // Absent or null values are skipped, so this map never gets a null from here.
        if (value != null) {
            put(name, value);
        }
    }

    /**
     * Add a list of fields
     * 
     * @param name
     * @param fields 
     */
    public void addOptionalFields(String name, JsonArray fields) {
        if (fields != null) {
            put(name, fields);
        }
    }

    /**
     * Add all the required properties from an object, except those requiring special handling
     * 
     * @param object
     */
    public void addAllProperties(JsonObject object) {
        for (String key : object.keySet()) {
            // Keys are copied in the object's key order. Every copied key must have a non-null
            // value, otherwise a SearchException stops the copy partway.
            if (!PROPERTIES_REQUIRING_SPECIAL_HANDLING.contains(key)) {
                addMandatoryProperty(key, object);
            }
        }
    }
}
