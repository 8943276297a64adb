/*
 * Models one logger to enable, by name, level and optional additivity, and checks such definitions
 * against a ValidationResult. validateloggerDefinitions starts from an ok result and runs
 * testValid on each entry with one shared set of seen names, so duplicates are caught across the
 * whole list. testValid checks in a fixed order and stops at the first failure, so each definition
 * adds at most one message and marks the result not ok. A passing definition leaves the result
 * untouched.
 */
package com.ibm.bi.logging.glug.internal;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * A named logger to enable. Loggers need not exist yet.
 */
public class LoggerDefinition {

    private String loggerName;
    private LogLevel level;       // required
    private Boolean additivity;   // optional
    /**
     * Checked exactly with contains, so only these whole names are refused; a deeper name such as
     * com.ibm.bi.x is still allowed.
     */
    static Set<String> RESERVED_LOGGER_NAMES =  new HashSet<String>() {
        {
            add( "com.ibm" );
            add( "com.ibm.bi" );
            add( "com.ibm.ba" );
            add( "com.ibm.ca" );
            add( "com.ibm.norbevia" );
            add( "com.ibm.vida" );
            add( "com.norbevia" );
            add( "Perf" );
            add( "Trace" );
            add( "Audit" );
        }
    };

    /**
     * regex to validate logger name
     */
    private static Pattern loggerNamePattern = Pattern.compile( "(\\w[\\w-]*(\\.\\w[\\w-]*)+)|(session(\\.\\w[\\w-]*)+)" );

    /**
     * The whole name must match: a word-character term, then at least one dot followed by another
     * term, with hyphens allowed after a term's first character. For example a.b-c passes, while
     * foo, .a and a..b fail.
     */
    static boolean isValidLoggername(String loggerName) {
        return loggerNamePattern.matcher( loggerName ).matches();
    }

    /**
     * Checks one definition with no duplicate tracking; sanitize in LoggingConfiguration uses this
     * form with a throwaway result.
     */
    public static boolean testValid(LoggerDefinition ld, ValidationResult result ) {
        return testValid( ld, null, result );

    }

    /**
     * Validates logger definition and adds any issues to validation result.
     * Logger name is added to the dupeDetectionSet IFF the logger def had not been seen before AND was valid.
     */
    public static boolean testValid(LoggerDefinition ld, Set<String> dupeDetectionSet, ValidationResult result ) {

        String loggerName = ld.getName();
        if( StringUtils.isEmpty( loggerName ) ) {
            result.setOk( false );
            result.addMessage( new GlugMessage( Messages.EMPTY_LOGGER_NAME ) );
            return false;
        }
        if( ! isValidLoggername( loggerName ) ) {
            result.setOk( false );
            result.addMessage( new GlugMessage( Messages.LOGGER_NAME_TOO_SHORT, loggerName ) );
            return false;
        }
        if( RESERVED_LOGGER_NAMES.contains( loggerName ) ) {
            result.setOk( false );
            result.addMessage( new GlugMessage( Messages.RESERVED_LOGGER_NAME, loggerName ) );
            return false;
        }
        // The name is recorded only after every check passes, so an invalid earlier entry never
        // blocks a later valid one. With a.b at a null level followed by a.b at a valid level, the
        // first fails INVALID_LEVEL and the second is accepted.
        if( dupeDetectionSet != null ) {
            if( dupeDetectionSet.contains( loggerName ) ) {
                result.setOk( false );
                result.addMessage( new GlugMessage( Messages.DUPLICATED_LOGGER_NAME, loggerName ) );
                return false;
            }
        }
        // A null level is rejected as well as INVALID; calling equals on the constant keeps the
        // null case from throwing.
        if( LogLevel.INVALID.equals( ld.level ) || ld.level == null ) {
            result.setOk( false );
            result.addMessage( new GlugMessage( Messages.INVALID_LEVEL, loggerName ) );
            return false;
        }
        if( dupeDetectionSet != null ) {
            dupeDetectionSet.add( loggerName );
        }
        return true;
    }


    // to validate list of loggers
    public static ValidationResult validateloggerDefinitions( List<LoggerDefinition> loggerDefinitions ) {
        ValidationResult result = new ValidationResult(true);
        // An empty list is flagged but not returned early; the loop then does nothing and the
        // result stays not ok.
        if( loggerDefinitions.isEmpty() ){
            result.setOk( false );
            result.addMessage( new GlugMessage( Messages.NO_LOGGERS ));
        }

        Set<String> dupeDetection = new HashSet<>();
        loggerDefinitions.stream().forEach(ld -> {
            testValid( ld, dupeDetection, result );
        });
        return result;
    }

    LoggerDefinition() {
    }

    public LoggerDefinition(String name, LogLevel level, Boolean additivity) {
        this.loggerName = name;
        this.level = level;
        this.additivity = additivity;
    }

    public LoggerDefinition(String name, LogLevel level) {
        this( name, level, true );
    }

    public String getName() {
        return loggerName;
    }

    public LogLevel getLevel() {
        return level;
    }

    public boolean isAdditivity() {
        // A null additivity reads as true, whereas the two-argument constructor stores an explicit
        // true; isAdditivitySet tells these two cases apart.
        return additivity == null ? true : additivity;
    }

    public boolean isAdditivitySet() {
        return additivity != null;
    }


    @Override
    public String toString() {
        return String.format( "LoggerDefinition: loggerName=%s, level=%s, additivity=%s", loggerName, level, additivity );
    }


}
