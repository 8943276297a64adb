package com.ibm.bi.platform.synchromesh.core.config;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;
import com.ibm.bi.platform.synchromesh.core.sync.config.SyncEngineConfig;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Static class used to access the different settings for the synchromesh library
 */
public class SynchromeshConfig
{
    /**
     * Fallback for getErrorResponseCodes. It is filled once by the static block below and returned
     * as this same instance, never as a copy, to every caller that gets the defaults.
     */
    private static final Set<Integer> DEFAULT_ERROR_RESPONSE_CODES = new HashSet<>();
    static
    {
        // 3xx range - Unexpected redirection
        DEFAULT_ERROR_RESPONSE_CODES.add(300);
        DEFAULT_ERROR_RESPONSE_CODES.add(301);
        DEFAULT_ERROR_RESPONSE_CODES.add(302);
        DEFAULT_ERROR_RESPONSE_CODES.add(303);
        DEFAULT_ERROR_RESPONSE_CODES.add(305);
        DEFAULT_ERROR_RESPONSE_CODES.add(306);
        DEFAULT_ERROR_RESPONSE_CODES.add(307);

        // 4xx range - Client error; 404 and 409 are not in the list
        DEFAULT_ERROR_RESPONSE_CODES.add(400);
        DEFAULT_ERROR_RESPONSE_CODES.add(401);
        DEFAULT_ERROR_RESPONSE_CODES.add(402);
        DEFAULT_ERROR_RESPONSE_CODES.add(403);
        DEFAULT_ERROR_RESPONSE_CODES.add(405);
        DEFAULT_ERROR_RESPONSE_CODES.add(406);
        DEFAULT_ERROR_RESPONSE_CODES.add(407);
        DEFAULT_ERROR_RESPONSE_CODES.add(408);
        DEFAULT_ERROR_RESPONSE_CODES.add(410);
        DEFAULT_ERROR_RESPONSE_CODES.add(411);
        DEFAULT_ERROR_RESPONSE_CODES.add(412);
        DEFAULT_ERROR_RESPONSE_CODES.add(413);
        DEFAULT_ERROR_RESPONSE_CODES.add(414);
        DEFAULT_ERROR_RESPONSE_CODES.add(415);
        DEFAULT_ERROR_RESPONSE_CODES.add(416);
        DEFAULT_ERROR_RESPONSE_CODES.add(417);
        DEFAULT_ERROR_RESPONSE_CODES.add(441);

    }

    /**
     * These are the configuration keys read through ConfigurationPropertyFactory. Renaming one
     * changes which entry is read, and lookups for the new key fall back to its default.
     */
    private static final String BASE_URL = "SynchromeshService.baseURL";
    private static final String CONTENT_TRUSTED_REQUESTS = "SynchromeshService.contentTrustedRequests";
    private static final String DEFAULT_SYNC_ENGINE_CONFIG = "SynchromeshService.defaultSyncEngineConfig";
    private static final String ERROR_RESPONSE_CODES = "SynchromeshService.errorResponseCodes";
    private static final String RETRY_WITHOUT_ETAG = "SynchromeshService.retryWithoutETag";
    private static final String SEARCH_TRUSTED_REQUESTS = "SynchromeshService.searchTrustedRequests";

    private SynchromeshConfig()
    {
        // Prevent instantiation
    }

    /**
     * Returns a boolean config setting
     *
     * @param id - id of the setting
     * @param defaultValue - default value if none is found
     * @return the setting value, or the default value on failure
     */
    private static boolean getBooleanSetting( String id,
                                              boolean defaultValue )
    {
        // The property is looked up afresh on every call and nothing is cached here. Any failure
        // in the lookup is logged and then handled like an unset key, so callers cannot tell the
        // two apart.
        try
        {
            return ConfigurationPropertyFactory.getInstance().getBooleanProperty( id, defaultValue ).get();
        }
        catch( Exception e )
        {
            LogAdapter.error( SynchromeshConfig.class, "Failed to get boolean value for config key: " + id, e );
            return defaultValue;
        }
    }

    /**
     * Returns a double config setting
     *
     * @param id - id of the setting
     * @param defaultValue - default value if none is found
     * @return the setting value, or the default value on failure
     */
    private static double getDoubleSetting( String id,
                                            double defaultValue )
    {
        try
        {
            return ConfigurationPropertyFactory.getInstance().getDoubleProperty( id, defaultValue ).get();
        }
        catch( Exception e )
        {
            LogAdapter.error( SynchromeshConfig.class, "Failed to get double value for config key: " + id, e );
            return defaultValue;
        }
    }

    /**
     * Returns an integer config setting
     *
     * @param id - id of the setting
     * @param defaultValue - default value if none is found
     * @return the setting value, or the default value on failure
     */
    private static int getIntSetting( String id,
                                      int defaultValue )
    {
        try
        {
            return ConfigurationPropertyFactory.getInstance().getIntProperty( id, defaultValue ).get();
        }
        catch( Exception e )
        {
            LogAdapter.error( SynchromeshConfig.class, "Failed to get integer value for config key: " + id, e );
            return defaultValue;
        }
    }

    /**
     * Returns a long config setting
     *
     * @param id - id of the setting
     * @param defaultValue - default value if none is found
     * @return the setting value, or the default value on failure
     */
    private static long getLongSetting( String id,
                                        long defaultValue )
    {
        try
        {
            return ConfigurationPropertyFactory.getInstance().getLongProperty( id, defaultValue ).get();
        }
        catch( Exception e )
        {
            LogAdapter.error( SynchromeshConfig.class, "Failed to get long value for config key: " + id, e );
            return defaultValue;
        }
    }

    /**
     * Returns a string config setting
     *
     * @param id - id of the setting
     * @param defaultValue - default value if none is found
     * @return the setting value, or the default value on failure
     */
    private static String getStringSetting( String id,
                                            String defaultValue )
    {
        try
        {
            // defaultValue may be null; the JSON readers and getDefaultSyncEngineConfig use that
            // to detect an unset key.
            return ConfigurationPropertyFactory.getInstance().getStringProperty( id, defaultValue ).get();
        }
        catch( Exception e )
        {
            LogAdapter.error( SynchromeshConfig.class, "Failed to get String value for config key: " + id, e );
            return defaultValue;
        }
    }

    /**
     * Returns a JSONObject config setting
     *
     * @param id - id of the setting
     * @param defaultValue - default value if none is found
     * @return the parsed setting, or an empty JSONObject if missing or unparsable
     */
    private static JSONObject getJSONObjectSetting( String id,
                                                    String defaultValue )
    {
        // With a null default and no setting, value is null and an empty object is returned
        // without logging. Only a parse failure is logged.
        String value = getStringSetting( id, defaultValue );
        if( value != null )
        {
            try
            {
                return JSONObject.parse( value );
            }
            catch( IOException e )
            {
                LogAdapter.error( SynchromeshConfig.class, "Failed to parse JSONObject value for config key: " + id, e );
            }
        }
        return new JSONObject();
    }

    /**
     * Returns a JSONArray config setting
     *
     * @param id - id of the setting
     * @param defaultValue - default value if none is found
     * @return the parsed setting, or an empty JSONArray if missing or unparsable
     */
    private static JSONArray getJSONArraySetting( String id,
                                                  String defaultValue )
    {
        // As with objects: an absent key with a null default gives an empty array silently, while
        // unparsable text is logged and also gives an empty array.
        String value = getStringSetting( id, defaultValue );
        if( value != null )
        {
            try
            {
                return JSONArray.parse( value );
            }
            catch( IOException e )
            {
                LogAdapter.error( SynchromeshConfig.class, "Failed to parse JSONArray value for config key: " + id, e );
            }
        }
        return new JSONArray();
    }

    /**
     * Returns the baseURL of the Synchromesh service
     *
     * @return the base URL, "/bi/v1" by default
     */
    public static String getBaseURL()
    {
        return getStringSetting( BASE_URL, "/bi/v1" );
    }

    /**
     * Returns the default sync engine config
     *
     * @return the configured sync engine config, or {@link SyncEngineConfig#DEFAULT} if none is set
     */
    public static SyncEngineConfig getDefaultSyncEngineConfig()
    {
        // A null default means an absent key yields null rather than a string, which the emptiness
        // check below relies on.
        String config = getStringSetting( DEFAULT_SYNC_ENGINE_CONFIG, null );
        // Both null and "" count as unset. Either way a new SyncEngineConfig is built on every
        // call, so callers never share one instance.
        return StringUtils.isEmpty( config ) ? new SyncEngineConfig( SyncEngineConfig.DEFAULT ) : new SyncEngineConfig( config );
    }

    /**
     * @return returns true if content service is set to send trusted requests
     */
    public static boolean getContentTrustedRequests()
    {
        // Read on each call. RequestEnvironment uses this value to choose between its trusted and
        // plain content services.
        return getBooleanSetting( CONTENT_TRUSTED_REQUESTS, false );
    }

    /**
     * Returns the list of JOB responses that are considered errors.
     *
     * @return the list of JOB responses that are considered errors. Default = [300, 301, 302, 303, 305, 306, 307, 400,
     * 401, 402, 403, 405, 406, 407, 408, 410, 411, 412, 413, 414, 415, 416, 417, 441]
     */
    public static Set<Integer> getErrorResponseCodes()
    {
        JSONArray value = getJSONArraySetting( ERROR_RESPONSE_CODES, null );
        // An explicit empty array, an unparsable value and a missing key all land here. The
        // configured list therefore can never switch every code off, because the defaults come
        // back instead.
        if( value.isEmpty() )
            return DEFAULT_ERROR_RESPONSE_CODES;
        else
        {
            // need to convert the Set<Long> to Set<Integer>
            Set<Integer> result = new HashSet<>();
            for( Object o : value )
            {
                // JSON whole numbers parse as Long. A string or decimal entry throws
                // ClassCastException here, and a null entry throws NullPointerException on the
                // next line; neither is caught in this method.
                Long responseCode = (Long) o;
                // intValue keeps only the low 32 bits, so an out-of-range code wraps: 4294967597
                // (2^32 + 301) becomes 301.
                result.add( responseCode.intValue() );
            }
            return result;
        }
    }

    /**
     * @return returns true if requests are set to be retried without an etag
     */
    public static boolean getRetryWithoutEtag()
    {
        // Off unless configured.
        return getBooleanSetting( RETRY_WITHOUT_ETAG, false );
    }

    /**
     * @return returns true if search service is set to send trusted requests
     */
    public static boolean getSearchTrustedRequests()
    {
        // Read on each call. RequestEnvironment uses this value to choose between its trusted and
        // plain search services.
        return getBooleanSetting( SEARCH_TRUSTED_REQUESTS, false );
    }
}
