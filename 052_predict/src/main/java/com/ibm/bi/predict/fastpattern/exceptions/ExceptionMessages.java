/*
 * Central message texts for fast-pattern exceptions, kept as string constants in a class that is
 * never instantiated. Some are templates or prefixes, and get values filled in or appended where
 * they are thrown.
 */
package com.ibm.bi.predict.fastpattern.exceptions;

public class ExceptionMessages {
    public static final String PARAMS_VERSION_MISSING = "Can not find version in parameter";
    public static final String PARAMS_TARGET_MISSING = "Can not find target in parameter";
    public static final String PARAMS_DATA_ITEMS_MISSING = "Can not find dataItems in parameter";
    public static final String DATA_ACCESS_PROVIDER_IS_NULL = "Data access provider is null";
    public static final String PARAMETERS_IS_NULL = "Passed parameters is null";
    public static final String PARAMETERS_UNPARSEABLE = "Could not parse parameters due to malformed json";
    /**
     * Used as a prefix: the one-way test appends the category count and field name, as in this
     * text followed by " Number of fields = 1 for the field: Region".
     */
    public static final String DEGENERATE_FIELD = "Invalid number of field categories";
    public static final String INVALID_TARGET_INDEX = "Invalid target index";
    public static final String INVALID_FACTOR_INDEX = "Invalid factor index";
    public static final String INVALID_DATAITEM_INDEX = "Invalid dataitem index";
    public static final String INVALID_VERSION = "Invalid version";
    public static final String METADATA_IS_NULL = "Metadata in the data access provider is null";
    public static final String TOO_FEW_FIELDS = "Too few fields in the data access provider";
    public static final String TOO_FEW_RECORDS = "Not enough records to run an analysis";
    public static final String DUPLICATE_DATAITEM = "Duplicate potential drivers included in parameters";
    public static final String DATAITEMS_CONTAINS_TARGET = "Target included in potential drivers";
    /**
     * A String.format template: %f takes the value that fits no bin and %s the text of the bins.
     */
    public static final String BAD_BINS_CREATED = "Bad bins created. Value: %f does not belong to any of the bins: %s";
    public static final String BAD_METHOD = "Unrecognized method";
    /**
     * Template whose %s takes the underlying error message.
     */
    public static final String ERROR_BUILDING_TREE_JSON = "Error building json for tree. Message: %s";
    public static final String JSON_PARSE_FAILURE = "Failed to parse json";

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private ExceptionMessages() {
    }
}
