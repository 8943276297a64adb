/*
 * Holds the services built at startup and shared by the REST resources through the servlet
 * context: install dir, event bus, scheduler, configernator, REST client factory, flipper helper,
 * topic libraries and logging settings. start brings up the client factory and then the
 * configernator. stop takes them down in reverse order and then shuts down the scheduler. Every
 * field is final and set once by the package-private constructor, so the getters hand out the same
 * instances for the module's whole life.
 */
package com.ibm.bi.logging.glug.rs;

import com.google.common.eventbus.EventBus;
import com.ibm.bi.logging.glug.config.CustomTopicLibrary;
import com.ibm.bi.logging.glug.config.GlugConfigernator;
import com.ibm.bi.logging.glug.config.LoggingSystemConfig;
import com.ibm.bi.logging.glug.config.compat.BuiltinTopicLibrary;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlugModule {
    private static final Logger LOG = LoggerFactory.getLogger( GlugModule.class );

    /**
     * The servlet context attribute name under which GlugApplication stores the module and
     * BaseGlugResource reads it back.
     */
    public static final String CONTEXTKEY = "com.ibm.bi.logging.glug.module";

    private final File installDir;
    private final EventBus eventBus;
    private final ScheduledExecutorService scheduledExecutorService;
    private final GlugConfigernator glugConfigernator;
    private final RESTClientFactory restClientFactory;
    private final FlipperRestHelper flipperRestHelper;
    private final BuiltinTopicLibrary builtinTopicLibrary;
    private final CustomTopicLibrary customTopicLibrary;
    private final LoggingSystemConfig loggingSystemConfig;

    /**
     * Package-private, so modules are built only within this package; no argument is checked for
     * null.
     */
    GlugModule( final File installDir, final EventBus eventBus, final ScheduledExecutorService scheduledExecutorService,
                final GlugConfigernator glugConfigernator, final RESTClientFactory restClientFactory,
                final FlipperRestHelper flipperRestHelper, final BuiltinTopicLibrary builtinTopicLibrary,
                final CustomTopicLibrary customTopicLibrary, final LoggingSystemConfig loggingSystemConfig ) {
        this.installDir = installDir;
        this.eventBus = eventBus;
        this.scheduledExecutorService = scheduledExecutorService;
        this.glugConfigernator = glugConfigernator;
        this.restClientFactory = restClientFactory;
        this.flipperRestHelper = flipperRestHelper;
        this.builtinTopicLibrary = builtinTopicLibrary;
        this.customTopicLibrary = customTopicLibrary;
        this.loggingSystemConfig = loggingSystemConfig;
    }

    public FlipperRestHelper getFlipperRestHelper( ) {
        return flipperRestHelper;
    }

    public File getInstallDir( ) {
        return installDir;
    }

    public EventBus getEventBus( ) {
        return eventBus;
    }

    public ScheduledExecutorService getScheduledExecutorService( ) {
        return scheduledExecutorService;
    }

    public GlugConfigernator getGlugConfigernator( ) {
        return glugConfigernator;
    }

    public RESTClientFactory getRestClientFactory( ) {
        return restClientFactory;
    }

    public BuiltinTopicLibrary getBuiltinTopicLibrary( ) {
        return builtinTopicLibrary;
    }

    public CustomTopicLibrary getCustomTopicLibrary( ) {
        return customTopicLibrary;
    }

    public void start() {
        try {
            LOG.info("starting glug");
            // The client factory starts before the configernator, so if the factory fails, the
            // configernator is never started.
            restClientFactory.startup( );
            glugConfigernator.start( );
            LOG.info("done starting glug");
        }
        catch ( Exception e ) {
            // Failures are logged and rethrown, so the caller does not carry on when the
            // factory or the configernator has not started.
            LOG.error( "exception starting glug", e );
            throw new IllegalStateException( "exception starting glug", e );
        }
    }

    public void stop( ) {
        try {
            LOG.info("stopping glug");
            // Stops in reverse order of start: the configernator first, then the client factory,
            // then the scheduler.
            glugConfigernator.stop( );
            restClientFactory.shutdown( );
            scheduledExecutorService.shutdown( );
            LOG.info("done stopping glug");
        } catch( Exception e) {
            LOG.error( "exception stopping glug", e );
        }
    }

    public LoggingSystemConfig getLoggingSystemConfig() {
        return loggingSystemConfig;
    }
}
