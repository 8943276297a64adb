package com.ibm.bi.platform.synchromesh.core.request;

import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.ibm.bi.platform.synchromesh.core.config.SynchromeshConfig;
import com.ibm.bi.platform.synchromesh.core.rest.service.ContentService;
import com.ibm.bi.platform.synchromesh.core.rest.service.GenericService;
import com.ibm.bi.platform.synchromesh.core.rest.service.SearchService;
import com.ibm.bi.platform.synchromesh.core.rest.service.TrustedContentService;
import com.ibm.bi.platform.synchromesh.core.sync.SyncEngine;
import com.ibm.bi.platform.synchromesh.core.sync.SyncManager;
import com.ibm.bi.platform.synchromesh.core.sync.config.SyncEngineConfig;
import com.ibm.bi.rest.RESTClientConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

/**
 * This class stores all the information that is important to one request thread.
 */
public class RequestEnvironment
{
    private static final String NO_NAME = "no_name"; //NOTRANS
    private static final String DEFAULT_LOCALE = "en";

    private final RESTClientConfig config;
    private final ExecutorService executorService;
    private final UserPreferences userPreferences;
    private final String baseURL;
    private final Locale contentLocale;
    private final Locale productLocale;
    private final Map<String, Object> parameters;

    // don't initialize, lazy load
    private ContentService contentService;
    private ContentService trustedContentService;
    private GenericService genericService;
    private SearchService searchService;
    private SearchService trustedSearchService;
    private SyncManager syncManager;
    
    public RequestEnvironment( HttpServletRequest request,
                               ExecutorService executorService,
                               UserPreferences userPreferences,
                               String baseURL )
    {
        // Built once from the incoming request; every service created by this environment is given
        // this same instance.
        this.config = new RESTClientConfig( request );
        this.executorService = executorService;
        this.userPreferences = userPreferences;
        this.baseURL = baseURL;
        // Only a null preference falls back to "en". An empty tag goes straight to
        // Locale.forLanguageTag and gives a locale with no language, not English. userPreferences
        // must be non-null. Both locales are fixed here, so later changes to the preferences are
        // not seen.
        this.contentLocale = Locale.forLanguageTag( getOrDefault( userPreferences.getContentLocale(), DEFAULT_LOCALE ) );
        this.productLocale = Locale.forLanguageTag( getOrDefault( userPreferences.getProductLocale(), DEFAULT_LOCALE ) );
        // Parameters belong to this environment only and are not shared with other instances.
        this.parameters = new HashMap<>();
    }

    /**
     * Returns the rest client configuration.
     *
     * @return the rest client configuration
     */
    public RESTClientConfig getRESTClientConfig()
    {
        return this.config;
    }

    /**
     * Returns the requested user preference
     *
     * @param key
     * @param defaultValue
     * @return the preference value, or defaultValue if not found
     */
    public Object getUserPreference( String key,
                                     String defaultValue )
    {
        String value = userPreferences.getPreference( key );
        return getOrDefault( value, defaultValue );
    }

    /**
     * Returns the user name
     *
     * @return user name, if not found will return "no_name"
     */
    public String getUserName()
    {
        return getOrDefault( userPreferences.getUserName(), NO_NAME );
    }

    /**
     * Returns the user display name
     *
     * @return user display name, if not found will return "no_name"
     */
    public String getUserDisplayName()
    {
        return getOrDefault( userPreferences.getUserDisplayName(), NO_NAME );
    }

    /**
     * Returns the user Id
     *
     * @return user Id, if not found will return null
     */
    public String getUserId()
    {
        return userPreferences.getPreference( "id" );
    }

    /**
     *
     * @return returns the baseURL of the Synchromesh service
     */
    public String getBaseURL()
    {
        return baseURL;
    }

    /**
     *
     * @return returns the Product Locale to use in the request
     */
    public Locale getProductLocale()
    {
        return productLocale;
    }

    /**
     *
     * @return returns the Content locale to use in the request
     */
    public Locale getContentLocale()
    {
        return contentLocale;
    }

    /**
     * Returns the user preferences
     * 
     * @return the user preferences
     */
    public UserPreferences getUserPreferences()
    {
        return userPreferences;
    }

    /**
     *
     * @return returns the executor service for the sync engine
     */
    public ExecutorService getExecutorService()
    {
        return executorService;
    }

    /**
     *
     * @param value
     * @param defaultValue
     * @return returns the passed in value, unless it is null in which case the second argument is passed back as the default
     */
    private static String getOrDefault( String value,
                                        String defaultValue )
    {
        return value != null ? value : defaultValue;
    }

    /**
     * Returns the synchromesh service for the content service
     *
     * @return the content service
     */
    public ContentService getContentService()
    {
        // The trusted flag is read from configuration on every call. Each variant is cached in its
        // own field, so if the flag changes, the other cached instance is returned and neither one
        // is discarded.
        if( SynchromeshConfig.getContentTrustedRequests() )
        {
            if( trustedContentService == null )
            {
                trustedContentService = createContentService( true );
            }
            return trustedContentService;
        }

        if( contentService == null )
        {
            contentService = createContentService( false );
        }
        return contentService;
    }

    private ContentService createContentService( boolean trustedRequests )
    {
        return trustedRequests ? new TrustedContentService( getRESTClientConfig() )
                               : new ContentService( getRESTClientConfig() );
    }

    /**
     * Return the synchromesh non-specific service
     *
     * @return the generic service
     */
    public GenericService getGenericService()
    {
        if( genericService == null )
        {
            genericService = createGenericService();
        }
        return genericService;
    }

    private GenericService createGenericService()
    {
        return new GenericService( getRESTClientConfig() );
    }

    /**
     * Returns a new sync engine with the given configuration, associated with this request environment
     *
     * @param syncEngineConfig
     * @return the new sync engine
     */
    public SyncEngine createSyncEngine( SyncEngineConfig syncEngineConfig )
    {
        // Unlike the services and the sync manager, a new engine is built on every call.
        return new SyncEngine( this, syncEngineConfig );
    }

    /**
     * Returns the synchromesh service for the search service
     *
     * @return the search service
     */
    public SearchService getSearchService()
    {
        // Selection works the same way as in getContentService. The trusted and plain search
        // services are separate instances even though createSearchService builds the same type for
        // both.
        if( SynchromeshConfig.getSearchTrustedRequests() )
        {
            if( trustedSearchService == null )
            {
                trustedSearchService = createSearchService( true );
            }
            return trustedSearchService;
        }

        if( searchService == null )
        {
            searchService = createSearchService( false );
        }
        return searchService;
    }

    private SearchService createSearchService( boolean trustedRequests )
    {
        // the same kind of search service is created whether or not requests are trusted
        return new SearchService( getRESTClientConfig() );
    }

    /**
     * Returns the sync manager for the current request environment
     *
     * @return the sync manager
     */
    public SyncManager getSyncManager()
    {
        if( syncManager == null )
        {
            // One manager per environment, created on first use and given this environment.
            syncManager = new SyncManager( this );
        }
        return syncManager;
    }

    /**
     * Set a parameter on this environment. These parameters can be retrieved by methods anywhere within
     * the lifecycle of this request. However, it is important that the value set here does not have dependency on a
     * request that comes+happens after the current request.
     * 
     * @param key the key to set to
     * @param value the value to set the key to
     * @return the value that was overwritten, can be null
     */
    public Object setParam( String key, Object value )
    {
        // A null key is ignored: nothing is stored and null is returned. Null values are stored,
        // so a null return cannot distinguish a null key, a new key, or a key whose previous value
        // was null.
        if( key == null )
        {
            return null;
        }
        return parameters.put( key, value );
    }

    /**
     * @param key the key set to
     * @return the value set to the given key. Can be null
     */
    public Object getParam( String key )
    {
        // Returns null for a null key, an unknown key, or a key explicitly set to null.
        if( key == null )
        {
            return null;
        }
        return parameters.get( key );
    }

    /**
     * @param key the key set to
     * @return the value set to the given key. Can be null
     */
    public String getStringParam( String key )
    {
        // Throws ClassCastException if the stored value is not a String; a null value passes
        // through.
        return (String) getParam( key );
    }

    /**
     * @return a map of all request parameters set
     */
    public Map<String, Object> getParameters()
    {
        // This is the live map, not a copy. Entries put through it are visible to getParam, except
        // a null key, which getParam never looks up.
        return parameters;
    }
}
