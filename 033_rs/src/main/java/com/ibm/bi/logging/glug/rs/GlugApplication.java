/*
 * Registers the REST resource classes under /v1/glug and, as a servlet context listener, builds
 * and runs the shared module for the life of the web app. On context start it reads install.dir,
 * then builds the event bus, a two-thread scheduler, both topic libraries, the config-API
 * settings, the configernator and the flipper helper. It starts the module and stores it in the
 * servlet context, where resources fetch it. On context shutdown it stops that module. If
 * install.dir is unset or building hits a NullPointerException, no module is started and resources
 * find none.
 */
package com.ibm.bi.logging.glug.rs;

import com.google.common.eventbus.EventBus;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.logging.glug.config.CustomTopicLibrary;
import com.ibm.bi.logging.glug.config.GlugConfigernator;
import com.ibm.bi.logging.glug.config.compat.BuiltinTopicLibrary;
import com.ibm.bi.logging.glug.rs.resources.BuiltinLoggingTopics;
import com.ibm.bi.logging.glug.rs.resources.CustomLoggingTopics;
import com.ibm.bi.logging.glug.rs.resources.GlugLoggers;
import com.ibm.bi.logging.glug.rs.resources.LoggingSessions;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
@ApplicationPath( "/v1/glug" )
public class GlugApplication extends Application implements ServletContextListener {
    private static Logger LOG = LoggerFactory.getLogger( GlugApplication.class );

    private static final String LOG4JXML_REL_PATH = "configuration/data/logging/log4j2.xml";
    private static final String IPFCLIENTXML_REL_PATH = "configuration/data/logging/ipfclientconfig.xml";
    public static final String LOG_CONFIG_FILENAME = "loggingConfig.json";
    private static final String FLIPPER_LOG_CONFIG_FOLDER = "configuration/data/flipper/config/logging";
    public static final String LOGGER_CFG_RESOURCE_PATH = "logging/" + LOG_CONFIG_FILENAME;
    public static final String TOPIC_FOLDER_RESOURCE_PATH = "logging/topics";
    /**
     * Passed to the configernator along with the config folder and file name.
     */
    private static final Long CONFIG_CHECK_INTERVAL_SECS = 10L;

    private GlugModule glugModule;
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Returns a new set on each call, holding the four resource classes served under this
     * application path.
     */
    public Set<Class<?>> getClasses() {
        final Class<?>[] classes = {
            GlugLoggers.class, LoggingSessions.class, BuiltinLoggingTopics.class, CustomLoggingTopics.class
        };
        return new HashSet<>( Arrays.asList( classes ) );
    }

    @Override
    public void contextDestroyed( final ServletContextEvent sce ) {
        // Skips the stop when startup built no module.
        if ( glugModule != null ) {
            glugModule.stop();
        }
    }

    @Override
    public void contextInitialized( final ServletContextEvent sce ) {
        LOG.debug( "contextInitialized start" );
        glugModule = makeGlugModule( );
        // A null module is not started, but it is still stored below, so resources calling
        // glugModule() get null.
        if ( glugModule != null ) {
            glugModule.start();
        }
        // The module is put into the servlet context only after start returns. A failing start
        // throws, so the web app does not start.
        sce.getServletContext().setAttribute( GlugModule.CONTEXTKEY, glugModule );
        LOG.debug( "contextInitialized done" );
    }

    private GlugModule makeGlugModule( ) {
        try {
            // If install.dir is unset, no module is built and null is returned.
            final String installDirPath = System.getProperty( "install.dir" );
            if ( installDirPath == null ) {
                LOG.error( "makeGlugModule:  System property 'install.dir' is not set" );
                return null;
            }
            final File installDir = new File( installDirPath );
            final EventBus eventBus = new EventBus();
            // Kept in a field as well as handed to the module, which shuts it down in stop.
            scheduledExecutorService = Executors.newScheduledThreadPool( 2 );
            final File configFolder = new File( installDir, FLIPPER_LOG_CONFIG_FOLDER );
            final File xmlOutputFile = new File( installDir, LOG4JXML_REL_PATH );
            final File ipfXmlOutputFile = new File( installDir, IPFCLIENTXML_REL_PATH );
            final BuiltinTopicLibrary topicLibrary = new BuiltinTopicLibrary( );
            // The builtin library is initialised before the configernator receives it.
            topicLibrary.init();
            final FileSystem fs = FileSystems.getDefault();
            // Custom topics are read from the topics subfolder of the flipper logging config
            // folder under install.dir.
            final CustomTopicLibrary customTopicLibrary = new CustomTopicLibrary( fs.getPath( installDir.getPath( ), FLIPPER_LOG_CONFIG_FOLDER, "topics" ) );

            final LoggingSettingsFromConfigAPI loggingSystemConfig = new LoggingSettingsFromConfigAPI(eventBus);
            // This must run before the configernator or any getter uses the settings, because the
            // property fields stay null until it does.
            loggingSystemConfig.initialize(ConfigurationPropertyFactory.getInstance());
            final GlugConfigernator glugConfigernator =
                new GlugConfigernator( loggingSystemConfig, topicLibrary, customTopicLibrary, scheduledExecutorService, eventBus,
                                       configFolder, LOG_CONFIG_FILENAME, CONFIG_CHECK_INTERVAL_SECS, xmlOutputFile, ipfXmlOutputFile );
            final RESTClientFactory restClientFactory = RESTClientFactory.getInstance();
            // The host comes from the settings and the port from getFlipperSSLPort; if the port
            // cannot be read, it is -1 and every URL then carries port -1.
            final FlipperRestHelper flipperREST = new FlipperRestHelper( loggingSystemConfig.getLoggingHostTCP(), getFlipperSSLPort(), restClientFactory );
            return new GlugModule( installDir, eventBus, scheduledExecutorService, glugConfigernator, restClientFactory, flipperREST,
                                   topicLibrary, customTopicLibrary, loggingSystemConfig );
        }
        catch ( NullPointerException e ) {
            LOG.error( "makeGlugModule:  unable to build the module", e );
        }
        return null;
    }

    static int getFlipperSSLPort( ) {
        try {
            ConfigurationPropertyFactory configPropInst = ConfigurationPropertyFactory.getInstance();
            // Reads CFS.configGroupMemberSyncPort with a default of -1; any exception during the
            // lookup is logged and also yields -1.
            return configPropInst.getIntProperty( "CFS.configGroupMemberSyncPort", -1 ).get();
        } catch (Exception e) {
            LOG.error("Unable to get flipper ssl port. ", e);
        }
        return -1;
    }

    static String getHostName() {
        // Falls back to localhost when the local host cannot be resolved; otherwise returns the
        // canonical host name.
        String hostName = "localhost";
        try {
            final InetAddress localhost = InetAddress.getLocalHost();
            hostName = localhost.getCanonicalHostName();
        } catch (UnknownHostException e) {
            LOG.error("Unable to get host name.", e);
        }
        return hostName;
    }

}
