package com.ibm.bi.search.handlers.common;

import java.lang.invoke.MethodHandles;

import org.apache.solr.common.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specifies whether or not internal content or metadata should be returned to the caller
 */
public enum HideInternal {
    /**
     * Don't return internal content or metadata
     */
    ALL,

    /**
     * Apply some defaults
     */
    DEFAULT,

    /**
     * Return internal content and metadata
     */
    NONE;

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static HideInternal parse(String value) {
        try {
            // Parsing is case-insensitive, e.g. "all" gives ALL. Null or empty input gives
            // DEFAULT.
            return StringUtils.isEmpty(value) ? DEFAULT : valueOf(value.toUpperCase());
        } catch (Exception e) {
            LOG.debug("Invalid HideInternal value: " + value, e);
            return DEFAULT;
        }
    }
}
