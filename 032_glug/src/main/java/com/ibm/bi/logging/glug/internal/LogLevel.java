package com.ibm.bi.logging.glug.internal;

/**
 * Level of a logger definition, named as the log4j levels are. Values that name no level read as
 * INVALID, which validation rejects.
 */
public enum LogLevel {
    OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL, INVALID;

    public static LogLevel forString(String str) {
        if (str == null) {
            return INVALID;
        }
        try {
            return LogLevel.valueOf(str.toUpperCase());
        } catch (IllegalArgumentException iax) {
            return INVALID;
        }
    }
}
