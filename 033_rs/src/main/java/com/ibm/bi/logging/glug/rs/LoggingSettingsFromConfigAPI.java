/*
 * Supplies logging settings to the configernator from dynamic configuration properties. initialize
 * registers each property with the configuration factory, giving it a default and a shared
 * callback that calls notifyConfigChange on the parent whenever a value changes. The getters then
 * read the live value on every call. The class also keeps the five audit levels joined into one
 * string, so hasLog4cAuditRuntimeChanged can report whether any of them moved since the last
 * check.
 */
package com.ibm.bi.logging.glug.rs;

import com.google.common.eventbus.EventBus;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.logging.glug.config.LoggingSystemConfig;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicStringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingSettingsFromConfigAPI extends LoggingSystemConfig {
    private static Logger LOG = LoggerFactory.getLogger( LoggingSettingsFromConfigAPI.class );

    private DynamicBooleanProperty sessionLoggingEnabled;
    private DynamicIntProperty loggingRolloverMBytes;
    private DynamicIntProperty maxLoggingFiles;
    private DynamicIntProperty sessionLoggingRolloverMBytes;
    private DynamicIntProperty maxSessionLoggingFiles;
    private DynamicBooleanProperty sessionLogCleanupEnabled;
    private DynamicBooleanProperty jsonFormatEnabled;
    private DynamicIntProperty loggingPort;
    private DynamicBooleanProperty loggingProtocolTCP;
    private DynamicStringProperty internalDispURL;
    private DynamicStringProperty brsAuditLevel, rsAuditLevel, dmsAuditLevel, ppsAuditLevel, pdsAuditLevel;
    /**
     * The five audit levels joined as last seen; written by initialize and by
     * hasLog4cAuditRuntimeChanged.
     */
    private String log4cAuditRuntimeSetting;

    private static final int DEFAULT_MAX_LOG_FILES = 10;
    private static final int DEFAULT_MAX_LOG_FILE_SIZE = 100;
    private static final int DEFAULT_MAX_SESSION_LOG_FILES = 2;
    private static final int DEFAULT_MAX_SESSION_LOG_FILE_SIZE = 25;
    private static final int DEFAULT_PORT_NUM = 9362;
    private static final boolean DEFAULT_LOGGING_PROTOCOL_IS_TCP = false;
    private static final String DEFAULT_INTERNAL_DISPATCHER_URL = "http://localhost:9300/p2pd/servlet/dispatch";
    private static final String DEFAULT_AUDIT_MINIMAL = "Minimal";

    /**
     * Every property below shares this callback, so a change to any one of them sends the same
     * notification.
     */
    private Runnable onChangeRunnable = new Runnable() {
        public void run( ) {
            notifyConfigChange( );
        }
    };

    // Constructor
    LoggingSettingsFromConfigAPI( final EventBus eventBus ) {
        super( eventBus );
    }

    /**
     * Each call registers fresh properties and resets the audit snapshot. The defaults apply when
     * a key is absent, for example 10 logging files and a rollover of 100, or 2 session files and
     * a rollover of 25.
     */
    void initialize( ConfigurationPropertyFactory cpf ) {
        sessionLoggingEnabled = cpf.getBooleanProperty( "GlugService.enableSessionLogging", true, onChangeRunnable );
        loggingRolloverMBytes = cpf.getIntProperty( "GlugService.loggingRolloverMBytes", DEFAULT_MAX_LOG_FILE_SIZE, onChangeRunnable );
        maxLoggingFiles = cpf.getIntProperty( "GlugService.maxLoggingFiles", DEFAULT_MAX_LOG_FILES, onChangeRunnable );
        sessionLoggingRolloverMBytes = cpf.getIntProperty( "GlugService.sessionLoggingRolloverMBytes", DEFAULT_MAX_SESSION_LOG_FILE_SIZE, onChangeRunnable );
        maxSessionLoggingFiles = cpf.getIntProperty( "GlugService.maxSessionLoggingFiles", DEFAULT_MAX_SESSION_LOG_FILES, onChangeRunnable );
        sessionLogCleanupEnabled = cpf.getBooleanProperty( "GlugService.enableSessionLoggingCleanup", true, onChangeRunnable );
        jsonFormatEnabled = cpf.getBooleanProperty( "GlugService.enableJsonFormat", false, onChangeRunnable );
        loggingPort = cpf.getIntProperty( "IPF.logServerPort", DEFAULT_PORT_NUM, onChangeRunnable );
        loggingProtocolTCP = cpf.getBooleanProperty( "IPF.enableTCPConnection", DEFAULT_LOGGING_PROTOCOL_IS_TCP, onChangeRunnable );
        internalDispURL = cpf.getStringProperty( "internalDispatcher", DEFAULT_INTERNAL_DISPATCHER_URL, onChangeRunnable );
        brsAuditLevel = cpf.getStringProperty("brsAuditLevel", DEFAULT_AUDIT_MINIMAL, onChangeRunnable );
        rsAuditLevel = cpf.getStringProperty("rsAuditLevel", DEFAULT_AUDIT_MINIMAL, onChangeRunnable );
        dmsAuditLevel = cpf.getStringProperty("dmsAuditLevel", DEFAULT_AUDIT_MINIMAL, onChangeRunnable );
        ppsAuditLevel = cpf.getStringProperty("ppsAuditLevel", DEFAULT_AUDIT_MINIMAL, onChangeRunnable );
        pdsAuditLevel = cpf.getStringProperty("pdsAuditLevel", DEFAULT_AUDIT_MINIMAL, onChangeRunnable );
        // With all defaults, the snapshot is MinimalMinimalMinimalMinimalMinimal.
        log4cAuditRuntimeSetting = brsAuditLevel.get() + rsAuditLevel.get() + dmsAuditLevel.get() + ppsAuditLevel.get() + pdsAuditLevel.get();
    }

    @Override
    public boolean isSessionLoggingEnabled() {
        return sessionLoggingEnabled.get();
    }

    public int getLoggingRolloverMBytes() {
        return loggingRolloverMBytes.get();
    }

    public int getMaxLoggingFiles() {
        return maxLoggingFiles.get();
    }

    public int getSessionLoggingRolloverMBytes() {
        return sessionLoggingRolloverMBytes.get();
    }

    public int getMaxSessionLoggingFiles() {
        return maxSessionLoggingFiles.get();
    }

    public boolean isSessionLogCleanupEnabled() {
        return sessionLogCleanupEnabled.get();
    }

    public boolean isJsonFormatEnabled() {
        return jsonFormatEnabled.get();
    }

    public int getLoggingPort() {
        return loggingPort.get();
    }

    public boolean isLoggingProtocolTCP() {
        return loggingProtocolTCP.get();
    }

    public String getLoggingHostTCP() {
        // Not backed by a property; it returns the host from ConfigurationUtils, which
        // GlugApplication also uses as the flipper host.
        return ConfigurationUtils.getFlipperhost();
    }

    public boolean hasLog4cAuditRuntimeChanged() {
        // The comparison ignores case, so a level changing from Minimal to minimal counts as no
        // change.
        final String log4cAuditRuntimeSettingTmp = brsAuditLevel.get() + rsAuditLevel.get() + dmsAuditLevel.get() + ppsAuditLevel.get() + pdsAuditLevel.get();
        if( log4cAuditRuntimeSettingTmp.equalsIgnoreCase( log4cAuditRuntimeSetting ) ){
            return false;
        }
        else {
            // The snapshot is replaced when a change is detected, so each change is reported once
            // and the next call returns false until something moves again.
            log4cAuditRuntimeSetting = log4cAuditRuntimeSettingTmp;
            return true;
        }
    }

    public boolean isSecure() {
        // True only when the dispatcher URL begins with the lowercase text https, so the http
        // default gives false, and so does a URL starting with uppercase HTTPS.
        if ( 0 == internalDispURL.get().indexOf("https") ) {
            return true;
        } else {
            return false;
        }
    }
}
