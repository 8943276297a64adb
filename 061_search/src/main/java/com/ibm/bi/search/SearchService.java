/*
 * Serves as the JAX-RS Application that registers the six REST handler classes and holds the
 * service's static lifecycle state, which is shared across threads. initialize runs the startup
 * steps in a fixed order: executor pools, clearing the temp directory, the collections controller,
 * the background extraction task and the REST client factory. Only after all of them does it mark
 * the state INITIALIZED. Any Exception along the way is logged and sets FAILED_TO_INITIALIZE, and
 * steps already started are left running. terminate stops those parts in turn and always ends in
 * TERMINATED.
 */
package com.ibm.bi.search;

import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.search.async.SearchExecutor;
import com.ibm.bi.search.async.StorageCleaner;
import com.ibm.bi.search.extract.BackgroundTask;
import com.ibm.bi.search.handlers.collections.CollectionsController;
import com.ibm.bi.search.handlers.collections.CollectionsHandler;
import com.ibm.bi.search.handlers.healthcheck.HealthHandler;
import com.ibm.bi.search.handlers.indices.IndicesHandler;
import com.ibm.bi.search.handlers.search.SearchHandler;
import com.ibm.bi.search.handlers.select.SelectHandler;
import com.ibm.bi.search.handlers.suggest.SuggestHandler;
import com.ibm.bi.search.indexing.solr.EmbeddedSolrHandler;
import com.ibm.bi.search.util.SearchConfig;

import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchService extends Application {
    
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String CURRENT_VERSION = "2.32.endorR7";
    /**
     * Starts as the built-in version string; setVersion can replace it, and getVersion reports
     * whichever value was set last.
     */
    private static String version = CURRENT_VERSION;
    
    public static final int SUCCESS_CODE = HttpURLConnection.HTTP_OK;
    public static final int CREATED_CODE = HttpURLConnection.HTTP_CREATED;
    public static final int BAD_REQUEST = HttpURLConnection.HTTP_BAD_REQUEST;
    public static final int FORBIDDEN_CODE = HttpURLConnection.HTTP_FORBIDDEN;
    public static final int UNAUTHORIZED_CODE = HttpURLConnection.HTTP_UNAUTHORIZED;
    public static final int NOT_FOUND_CODE = HttpURLConnection.HTTP_NOT_FOUND;
    public static final int CONFLICT_CODE = HttpURLConnection.HTTP_CONFLICT;
    public static final int INTERNAL_ERROR_CODE = HttpURLConnection.HTTP_INTERNAL_ERROR;
    
    /**
     * Volatile because initialize and terminate write it on one thread while request threads read
     * it through getState and SearchStatus.
     */
    private static volatile State state = State.CREATED;
    private static CollectionsController collectionsController = new CollectionsController();
    /**
     * Built at class load, so its default constructor reads the temp directory from SearchConfig
     * then, before initialize runs.
     */
    private static StorageCleaner storageCleaner = new StorageCleaner();
    /**
     * Stays null until initialize gets that far, which is why terminate checks it before stopping.
     */
    private static BackgroundTask extractionTask = null;
    
    public static String getVersion() {
        return version;
    }
    
    public static void setVersion(String version) {
        SearchService.version = version;
    }
    
    public static State getState() {
        return state;
    }
    
    private static void setState(State state) {
        SearchService.state = state;
    }
    
    @Override
    public Set<Class<?>> getClasses() {
        Set<Class<?>> classes = new HashSet<>();
        classes.add(SearchHandler.class);
        classes.add(IndicesHandler.class);
        classes.add(SuggestHandler.class);
        classes.add(SelectHandler.class);
        classes.add(CollectionsHandler.class);
        classes.add(HealthHandler.class);
        return classes;
    }
    
    public static void initialize() {
        LOG.info("Initializing Search Service.");
        try {
            tryInitialize();
        } catch (Exception e) {
            LOG.error("Initialization Failed.", e);
            setState(State.FAILED_TO_INITIALIZE);
        }
    }
    
    private static void tryInitialize() {
        SearchExecutor.initialize();
        // Leftovers in the temp directory are removed at each startup; deleteNow logs a failure
        // instead of throwing, so startup continues.
        storageCleaner.deleteNow(SearchConfig.getTempDirectory());
        collectionsController.initialize();
        extractionTask = new BackgroundTask();
        extractionTask.start();
        RESTClientFactory.getInstance().startup();
        setState(State.INITIALIZED);
        LOG.info("Search Service started. Search Version: {}", getVersion());
    }
    
    public static void terminate() {
        if (extractionTask != null) {
            extractionTask.stop();
        }
        RESTClientFactory.getInstance().shutdown();
        EmbeddedSolrHandler.shutdown();
        SearchExecutor.shutdown();
        // Set even when initialize failed or never ran, so after shutdown the state no longer
        // shows the startup result.
        setState(State.TERMINATED);
        LOG.info("Search Service Stopped.");
    }
    
    protected static void setCollectionsControllerForTesting(CollectionsController controller) {
        collectionsController = controller;
    }
    
    public static CollectionsController getCollectionsController() {
        return collectionsController;
    }
    
    /**
     * Availability comes from the embedded Solr handler, independent of the lifecycle state above.
     */
    public static boolean isAvailable() {
        return EmbeddedSolrHandler.isAvailable();
    }
    
    public enum State {
        CREATED, INITIALIZED, TERMINATED, FAILED_TO_INITIALIZE
    }
    
}
