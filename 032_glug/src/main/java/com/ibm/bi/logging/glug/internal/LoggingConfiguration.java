package com.ibm.bi.logging.glug.internal;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of logs.
 */
public class LoggingConfiguration {
    /**
     * Port value meaning the socket appender is disabled.
     */
    public static final int SOCKET_APPENDER_PORT_DISABLED = -1;
    /**
     * The default hostname for the socket appender.
     */
    public static final String SOCKET_APPENDER_HOST_DEFAULT = "localhost";
    private static Logger LOG = LoggerFactory.getLogger( LoggingConfiguration.class );
    /**
     * Starts as an immutable empty list; sanitize() replaces it with a newly collected list.
     */
    private List<LogEnabler> logsEnabled = Collections.emptyList();
    private String sessionCustomTopic;
    private String startupCustomTopic;
    /**
     * Hostname for the socket appender.
     */
    private String socketAppenderHostname = SOCKET_APPENDER_HOST_DEFAULT;
    private Meta meta = new Meta();
    /**
     * -1 means disabled, and isSocketAppenderEnabled() treats any port of 0 or below as disabled
     * too.
     */
    private Integer socketAppenderPort = SOCKET_APPENDER_PORT_DISABLED;

    /**
     * Property key for the socket appender hostname.
     */
    public static final String SOCKET_APPENDER_HOSTNAME_KEY = "socketAppenderHostname";
    /**
     * Property key for the socket appender port.
     */
    public static final String SOCKET_APPENDER_PORT_KEY = "socketAppenderPort";

    // object at top-level of JSON tree
    static class Meta {

        String type = "glugLoggingConfiguration";
        String version = "0.0.1";
    }

    public String getSocketAppenderHostname() {
        return this.socketAppenderHostname;
    }

    public Integer getSocketAppenderport() {
        return this.socketAppenderPort;
    }

    public List<LogEnabler> getEnabledLoggers() {
        return Collections.unmodifiableList( logsEnabled );
    }

    public String getSessionCustomTopic() {
        return sessionCustomTopic;
    }

    public String getStartupCustomTopic() {
        return startupCustomTopic;
    }

    /** Defined exception-free method to load JSON-based definitions file to get custom logging configuration.
     * <p>If any error occurs, something is logged but nothing else is thrown, and a default configuration is
     * returned.  The intent is that the platform should never fail to start just because of a logging configuration issue,
     * but of course an administrator will want to know about it.
     * <p>This returns a trivial configuration if the file isn't found but for any other error the status of the
     * configuration is not known, because it could be mostly valid but with pieces removed.  So if any error
     * occurs, a configuration with no active topics is returned instead.
     */
    public static LoggingConfiguration loadOrDefault( File file, Predicate<String> isValidTopicName ) {

        // The reader is closed on every path. FileNotFoundException must be caught before
        // Exception, so a missing file is logged only at debug level while other failures warn.
        try( FileReader reader = new FileReader( file ) ) {
            Gson gson = GsonFactory.makeGson();
            LoggingConfiguration config = gson.fromJson( reader, LoggingConfiguration.class );
            // sanitize() returns false when no entries survive pruning, so a file listing only
            // unknown topics or invalid loggers also falls back to defaults.
            if( config.sanitize( isValidTopicName ) ) {
                return config;
            }
            else {
                LOG.warn( "invalid logging configuration, revert to defaults" );
            }
        }
        catch( FileNotFoundException fex ) {
            LOG.debug( "logger config file not found. Will use defaults.");
        }
        catch( Exception ex ) {
            LOG.warn( "failed to read or parse JSON logger definitions, reverting to defaults", ex );
        }

        // Every failure path ends here: no enabled loggers and the socket appender disabled.
        LoggingConfiguration loggingConfiguration = new LoggingConfiguration();
        loggingConfiguration.setupDefaultLogging();
        return loggingConfiguration;
    }

    /**
     * Resets only the loggers and socket appender settings; custom topics and meta are left as
     * they are.
     */
    public void setupDefaultLogging() {
      this.logsEnabled=Collections.emptyList();
      this.socketAppenderHostname="localhost";
      this.socketAppenderPort=SOCKET_APPENDER_PORT_DISABLED;
    }
    /**
       * Returns true if the socket appender is enabled
       */
    public Boolean isSocketAppenderEnabled() {
      return ( this.socketAppenderPort > 0 );
    }
    Meta getMeta() {
        return meta;
    }

    /**
     * Reports every problem and leaves the list unchanged, unlike sanitize(), which drops bad
     * entries. A null or empty list fails at once with a single message.
     */
    public ValidationResult testValidity( Predicate<String> knownTopics ){
        ValidationResult result = new ValidationResult( true );

        if (CollectionUtils.isEmpty( logsEnabled )){
            result.setOk( false );
            result.addMessage( new GlugMessage( Messages.TOPIC_READ_OR_PARSE_ERROR, "missing enabled topic" ) );
            return result;
        }

        Set<String> dupeDetection = new HashSet<>();

        // Only logger definitions share the duplicate set; topic entries are checked against the
        // predicate alone, so a repeated topic is not reported.
        logsEnabled.stream().forEach( le -> {
            if( le == null ) {
                result.setOk( false );
                result.addMessage( new GlugMessage( Messages.TOPIC_READ_OR_PARSE_ERROR, "missing topic name" ) );
                return;
            }
            if (le.isTopic()) {
                if( !knownTopics.test( le.getTopicName() )  ) {
                    LOG.debug( "error: unknown logging topic {}", le );
                    result.setOk( false );
                    result.addMessage( new GlugMessage( Messages.UNKNOWN_TOPIC, le.getTopicName() ) );
                }
            }
            else {
                LoggerDefinition.testValid( le, dupeDetection, result );
            }
        });

        return result;
    }

    /**
     * Keeps only valid entries and returns false if none remain. It uses the overload with no
     * duplicate set, so repeated logger names survive here.
     */
    public boolean sanitize( Predicate<String> knownTopics ) {

        logsEnabled = logsEnabled.stream().filter( le -> {
            // Null entries are dropped without any log message.
            if( le == null ) return false;
            if( le.isTopic() ) {
                if( !knownTopics.test( le.getTopicName() ) ) {
                    LOG.debug( "prune unknown logging topic {}", le );
                    return false;
                }
            }
            else {
                ValidationResult result = new ValidationResult( true );
                if( !LoggerDefinition.testValid( le, result ) ) {
                    LOG.debug( "prune invalid logger {} because {}", le, result );
                    return false;
                }
            }
            return true;
        }).collect( Collectors.toList() );

        return !logsEnabled.isEmpty();
    }
}
