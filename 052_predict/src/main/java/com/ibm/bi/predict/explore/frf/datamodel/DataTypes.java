/*
 * Upper-case type-name sets that FieldCharacteristics checks a field's bare type name against (the
 * part before any parenthesis) to classify the field and to decide whether its width is fixed at
 * 1.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// The known datatypes as a set of jdbc supported types including abbreviations. All must be upper case
public class DataTypes {

    /**
     * Also holds the binary types; the three national types appear both here and in UNICODE_TYPES,
     * so such a field counts as both char and unicode.
     */
    protected static final Set<String> CHAR_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("CHAR", "VARCHAR", "LONGVARCHAR", "VARBINARY", "LONGVARBINARY", "NCHAR", "NVARCHAR", "LONGNVARCHAR")));

    protected static final Set<String> UNICODE_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("NCHAR", "NVARCHAR", "LONGNVARCHAR")));


    /**
     * Date, time, interval and period types, each given a width of 1.
     */
    protected static final Set<String> DATE_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(  "DATE", "TIME", "TIMESTAMP", "TIMESTAMP_TZ", "TIME_TZ", "INTERVAL_YEAR",
                    "INTERVAL_YEAR_TO_MONTH", "INTERVAL_MONTH", "INTERVAL_DAY",
                    "INTERVAL_DAY_TO_HOUR", "INTERVAL_DAY_TO_MINUTE",
                    "INTERVAL_DAY_TO_SECOND", "INTERVAL_HOUR", "INTERVAL_HOUR_TO_MINUTE","INTERVAL_HOUR_TO_SECOND",
                    "INTERVAL_MINUTE", "INTERVAL_MINUTE_TO_SECOND", "INTERVAL_SECOND",
                    "PERIOD_DATE", "PERIOD_TIME", "PERIOD_TIME_TZ", "PERIOD_TIMESTAMP", "PERIOD_TIMESTAMP_TZ")));

    /**
     * These get a width of 1 whatever precision is in parentheses, so DECIMAL(10,2) gives 1.
     */
    protected static final Set<String> NUMERIC_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("DOUBLE", "FLOAT", "INTEGER", "NUMERIC", "DECIMAL", "REAL")));

    protected static final Set<String> SIMPLE_NON_NUMERIC_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("BOOLEAN", "SMALLINT", "TINYINT")));

    /**
     * Reported by isUnusual and given a width of 1.
     */
    protected static final Set<String> UNUSUAL_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("ARRAY", "BIGINT", "BINARY", "BIT","BLOB","CLOB", "DATALINK", "DISTINCT", "JAVA_OBJECT",
                    "NCLOB", "NULL", "OTHER", "REF", "ROWID", "SQLXML", "STRUCT", "JSON", "ROWSET")));

    /**
     * The private constructor blocks instantiation from other classes.
     */
    private DataTypes() {}

}
