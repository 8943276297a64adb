/*
 * Shared message text for the package's exceptions, held as string constants in a class that
 * cannot be instantiated.
 */
package com.ibm.bi.predict.exceptions;

/** A class containing the possible error messages */
public class ExceptionMessages {

    /**
     * Used when version, target or dataItems cannot be found in the parsed parameters.
     */
    public static final String PARAMS_VERSION_MISSING           = "Can not find version in parameter";
    public static final String PARAMS_TARGET_MISSING            = "Can not find target in parameter";
    public static final String PARAMS_DATA_ITEMS_MISSING        = "Can not find dataItems in parameter";

    /** Data access provider is null. */
    public static final String DATA_ACCESS_PROVIDER_IS_NULL     = "Data access provider is null";
    /** Passed parameter is null. */
    public static final String PARAMETERS_IS_NULL               = "Passed parameters is null";

    public static final String PARAMETERS_UNPARSEABLE           = "Could not parse parameters due to malformed json";
    /** Field is degenerated. */
    public static final String DEGENERATE_FIELD                 = "The field is considered degenerate and excluded from further analysis";
    /** Target index is invalid. */
    public static final String INVALID_TARGET_INDEX             = "Invalid target index";
    /** Factor index is invalid. */
    public static final String INVALID_FACTOR_INDEX             = "Invalid factor index";
    /** Dataitems index is invalid. */
    public static final String INVALID_DATAITEM_INDEX           = "Invalid dataitem index";
    /** Version is invalid. */
    public static final String INVALID_VERSION                  = "Invalid version";
    public static final String METADATA_IS_NULL                 = "Metadata in the data access provider is null";
    /**
     * TOO_FEW_FIELDS, TOO_FEW_RECORDS and CATEGORICAL_TARGET end with a colon and a space, so
     * callers append the count or name after them.
     */
    public static final String TOO_FEW_FIELDS                   = "Too few fields in the data access provider: ";
    public static final String TOO_FEW_RECORDS                  = "Not enough records to run an analysis: ";
    /**
     * TARGET_IS_CATEGORICAL and CATEGORICAL_TARGET both cover a categorical target, and only the
     * second leaves room for a name.
     */
    public static final String TARGET_IS_CATEGORICAL            = "Target must be continuous";
    public static final String DUPLICATE_DATAITEM               = "Duplicate potential drivers included in parameters";
    public static final String DATAITEMS_CONTAINS_TARGET        = "Target included in potential drivers";
    /**
     * This is a String.format pattern where %f takes the value as a double and %s the bins, so
     * arguments must come in that order.
     */
    public static final String BAD_BINS_CREATED                 = "Bad bins created. Value: %f does not belong to any of the bins: %s";
    /** Unknown methods are supplied. */
    public static final String BAD_METHOD                       = "Unrecognized method";
    /**
     * This is a String.format pattern that takes four arguments, the lower and upper bound of each
     * of two version ranges.
     */
    public static final String UNSUPPORTED_VERSION              = "Unsupported version. Valid version ranges are: [%s, %s] and [%s, %s]";
    public static final String CATEGORICAL_TARGET               = "Categorical target for Key Drivers not yet supported: ";
    /**
     * The constructor is private, so no code outside this class can create an instance.
     */
    private ExceptionMessages() {
    }
}
