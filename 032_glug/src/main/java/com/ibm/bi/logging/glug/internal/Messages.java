/*
 * Fixed catalogue of validation messages, each pairing a stable key with a text template. Where a
 * template has %s, it is filled by the argument passed alongside it in GlugMessage. Because the
 * constructor is private, these constants are the only instances, and validation code passes them
 * by reference.
 */
package com.ibm.bi.logging.glug.internal;

public class Messages {
     private Messages(String key, String template){
        this.key = key;
        this.template = template;
      }
    public final String key;
    public final String template;

    public static final Messages EMPTY_LOGGER_NAME = new Messages("GLUG-TOPIC-E-001","Invalid logger definition: name is empty or missing." );
    /**
     * Raised whenever the logger-name pattern fails, not only for short names; a..b, for instance,
     * also gets this message.
     */
    public static final Messages LOGGER_NAME_TOO_SHORT = new Messages("GLUG-TOPIC-E-002","Invalid logger definition: logger name \"%s\" is invalid or too short.  The name must be at least two dot-delimited terms." );
    public static final Messages RESERVED_LOGGER_NAME = new Messages("GLUG-TOPIC-E-003","Logger with reserved name \"%s\" is not allowed.");
    public static final Messages INVALID_LEVEL = new Messages("GLUG-TOPIC-E-004","Logger with name \"%s\" has invalid level.");
    public static final Messages NO_LOGGERS = new Messages("GLUG-TOPIC-E-005", "Topic must have at least one logger defined.");
    public static final Messages TOPIC_READ_OR_PARSE_ERROR = new Messages("GLUG-TOPIC-E-006","Failed to read or parse the topic.");
    public static final Messages DUPLICATED_LOGGER_NAME = new Messages("GLUG-TOPIC-E-007" ,"There is more than one logger defined with name \"%s\".  Duplicates are not allowed.");
    public static final Messages TOPIC_INPUT_TOO_BIG = new Messages("GLUG-TOPIC-E-008","Topic input is too big.  It exceeds the limit of %s bytes.");
    public static final Messages TOPIC_NAME_INVALID = new Messages("GLUG-TOPIC-E-009","Topic name is invalid. Topic name can contain only the characters  [a-z, A-Z, 0-9, '_'].");
    /**
     * The 100-series keys cover the logging configuration as a whole; UNKNOWN_TOPIC is what
     * testValidity reports for a topic the predicate rejects.
     */
    public static final Messages CFG_READ_OR_PARSE_ERROR = new Messages("GLUG-TOPIC-E-100", "Failed to read or parse the logging configuration.");
    public static final Messages UNKNOWN_TOPIC = new Messages("GLUG-TOPIC-E-101", "Logging configuration references an unknown logging topic %s.");

}
