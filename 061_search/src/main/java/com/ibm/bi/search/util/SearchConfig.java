/*
 * Central static store for Search service settings and the file system paths that the Search
 * service uses. Each tunable setting is a ConfigStringProperty built from a key and a default in
 * string form. Typed getters parse the stored text on every read, and setters turn their argument
 * back into text, so every value round-trips through a string. Paths come from the install.dir and
 * data.dir system properties and from the "data" property of ConfigurationPropertyFactory, fixed
 * when the class is initialized. The collections and temp paths are rebuilt from the current data
 * directory on each call, and the content manager URL is read on first use and cached.
 */
package com.ibm.bi.search.util;

import com.ibm.bi.config.ConfigurationPropertyFactory;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the configuration values for the Search service
 *
 */
public class SearchConfig {

    /**
     * String defaults for the properties below; ENABLED and DISABLED are the texts "true" and
     * "false", which Boolean.parseBoolean reads back in the boolean getters.
     */
    public static final String EMBEDDED_SOLR_SERVER_URL = "";
    public static final String ENABLED = Boolean.TRUE.toString();
    public static final String DISABLED = Boolean.FALSE.toString();

    /**
     * Each property pairs a key with a string default; numeric and boolean ones are parsed only in
     * their getters, so text that cannot be parsed fails when it is read, not when it is set.
     */
    private static ConfigStringProperty solrServerURL = new ConfigStringProperty("SearchService.solrServerURL", EMBEDDED_SOLR_SERVER_URL);
    private static ConfigStringProperty enableEOSIndexing = new ConfigStringProperty("SearchService.enableEOSIndexing", DISABLED);
    private static ConfigStringProperty eosExcelOutputSizeLimitMB = new ConfigStringProperty("SearchService.eosExcelOutputSizeLimitMB", "10");
    private static ConfigStringProperty indexCommitIntervalSeconds = new ConfigStringProperty("SearchService.indexCommitIntervalSeconds",
                                                                                              "60");
    private static ConfigStringProperty initTimeoutMilliseconds = new ConfigStringProperty("SearchService.initTimeoutMilliseconds",
                                                                                           "600000");
    private static ConfigStringProperty cleanTimeoutMilliseconds = new ConfigStringProperty("SearchService.cleanTimeoutMilliseconds",
                                                                                            "1200000");
    private static ConfigStringProperty cmAssetQueryResults = new ConfigStringProperty("SearchService.cmAssetQueryResults", "10000");
    /**
     * Unlike the others, this key sits under the Content_Service prefix; the default is a
     * comma-separated list of permission names that getNavFilter returns unsplit.
     */
    private static ConfigStringProperty navFilter = new ConfigStringProperty("Content_Service.permissionsFilter",
                                                                             "traverse,read,execute,setPolicy,write");
    private static ConfigStringProperty enablePostFilterPermissionCheck = new ConfigStringProperty("SearchService.enablePostFilterPermissionCheck",
                                                                                                   DISABLED);
    private static ConfigStringProperty maxTraceMsgLength = new ConfigStringProperty("SearchService.maxTraceMsgLength", "1000");
    private static ConfigStringProperty policiesCacheMaxSize = new ConfigStringProperty("SearchService.policiesCacheMaxSize", "20000");
    private static ConfigStringProperty maxCollectCount = new ConfigStringProperty("SearchService.maxCollectCount", "10000");
    /**
     * Defaults to enabled, whereas the other boolean flags here default to DISABLED.
     */
    private static ConfigStringProperty enableThreadPools = new ConfigStringProperty("SearchService.enableThreadPools", ENABLED);
    private static ConfigStringProperty longDurationThreadPoolSize = new ConfigStringProperty("SearchService.longDurationThreadPoolSize", "2");
    private static ConfigStringProperty terminationTimeoutInMillis = new ConfigStringProperty("SearchService.terminationTimeoutInMillis", "20000");
    /**
     * Defaults to "OR"; setQueryOperator stores any string without checking it.
     */
    private static ConfigStringProperty queryOperator = new ConfigStringProperty("SearchService.queryOperator", "OR");

    private static final String SEARCH_DIRECTORY = "/search";
    private static final String COLLECTIONS_DIRECTORY = "/collections";
    private static final String TEMP_DIRECTORY = "/temp";

    /**
     * Resolved once, when the class is initialized, through the package-private overload; a later
     * setDataDirectory replaces it, and getCollectionsDirectory and getTempDirectory pick that up
     * because they rebuild their paths on each call.
     */
    private static String dataDirectory = getDataDirectory(ConfigurationPropertyFactory.getInstance());
    /**
     * install.dir is read once, when the class is initialized, so it must be set before the class
     * is first used; a later change to the property does not alter these constants.
     */
    private static final String CONFIGURATION_DIRECTORY = getInstallDir() + "/configuration/search";
    private static String productConfigDirectory = CONFIGURATION_DIRECTORY;

    /**
     * Fallback returned by getStaticCollectionsDirectory when the current static path is not on
     * disk; with install.dir "/opt/app" it is
     * "/opt/app/search/data/search/collections/indices/collections".
     */
    static final String DEFAULT_STATIC_COLLECTIONS_DIRECTORY = getInstallDir() + "/search/data/search/collections/indices/collections";
    private static final String STATIC_COLLECTIONS_DIRECTORY = getInstallDir() + "/search/collections";
    /**
     * Current static collections path; setStaticCollectionsDirectory overrides it, and
     * resetStaticCollectionsDirectory restores STATIC_COLLECTIONS_DIRECTORY.
     */
    private static String staticCollectionsDirectory = STATIC_COLLECTIONS_DIRECTORY;

    /**
     * Stays null until getCMUrl resolves it or setCMUrl assigns it.
     */
    private static String cmURL;

    private SearchConfig() {
        // no-op
    }
    
    private static String getInstallDir() {
        // System.getProperty returns null when install.dir is not set.
        return System.getProperty("install.dir");
    }

    public static String getDataDirectory() {
        return dataDirectory;
    }

    public static void setDataDirectory(String configDataDirectory) {
        dataDirectory = configDataDirectory;
    }

    public static String getProductConfigDirectory() {
        return productConfigDirectory;
    }

    public static void setProductConfigDirectory(String directory) {
        productConfigDirectory = directory;
    }

    public static String getCollectionsDirectory() {
        // With data directory "/var/bi" this gives "/var/bi/search/collections", and
        // getTempDirectory gives "/var/bi/search/temp".
        return getDataDirectory() + SEARCH_DIRECTORY + COLLECTIONS_DIRECTORY;
    }

    public static String getTempDirectory() {
        return getDataDirectory() + SEARCH_DIRECTORY + TEMP_DIRECTORY;
    }

    /**
     * Sets the Solr server URL.
     *
     * @param solrServerURL
     */
    public static void setSolrServerURL(String solrServerURL) {
        // Stores the string as given, with no format check.
        SearchConfig.solrServerURL.setValue(solrServerURL);
    }

    /**
     * Gets solrService URL.
     *
     * @return solrServer URL 
     */
    public static String getSolrServerURL() {
        return solrServerURL.getValue();
    }
    
    /**
     * Gets an interval between index committing
     *
     * @return index commit interval
     */
    public static Integer getIndexCommitIntervalSeconds() {
        // Parses on every call, so text that is not a whole number in int range throws
        // NumberFormatException; the default "60" gives 60.
        return Integer.parseInt(indexCommitIntervalSeconds.getValue());
    }

    /**
     * Sets an index commit interval
     */
    public static void setIndexCommitIntervalSeconds(Integer indexCommitIntervalSeconds) {
        // String.valueOf writes the Integer as decimal text, so 30 is stored as "30", which the
        // getter parses back.
        SearchConfig.indexCommitIntervalSeconds.setValue(String.valueOf(indexCommitIntervalSeconds));
    }

    /**
     * Gets indexing service initialization timeout
     *
     * @return initialization timeout
     */
    public static Integer getInitTimeoutMilliseconds() {
        // The default 600000 ms is 10 minutes.
        return Integer.parseInt(initTimeoutMilliseconds.getValue());
    }

    /**
     * Sets indexing service initialization timeout
     */
    public static void setInitTimeoutMilliseconds(Integer initTimeout) {
        SearchConfig.initTimeoutMilliseconds.setValue(String.valueOf(initTimeout));
    }

    /**
     * Gets indexing service clean timeout
     *
     * @return clean timeout
     */
    public static Integer getCleanTimeoutMilliseconds() {
        // The default 1200000 ms is 20 minutes.
        return Integer.parseInt(cleanTimeoutMilliseconds.getValue());
    }

    /**
     * Sets indexing service clean timeout
     */
    public static void setCleanTimeoutMilliseconds(Integer cleanTimeout) {
        SearchConfig.cleanTimeoutMilliseconds.setValue(String.valueOf(cleanTimeout));
    }

    public static Integer getCmAssetQueryResults() {
        return Integer.parseInt(cmAssetQueryResults.getValue());
    }

    public static void setCmAssetQueryResults(Integer cmAssetQueryResults) {
        SearchConfig.cmAssetQueryResults.setValue(String.valueOf(cmAssetQueryResults));
    }

    /**
     * Returns true if indexing of Excel output streams is enabled
     *
     * @return true if indexing of Excel ouput streams is enabled, false otherwise
     */
    public static boolean isEOSIndexingEnabled() {
        // parseBoolean returns true only for "true", ignoring case; any other text, such as "yes",
        // reads as disabled.
        return Boolean.parseBoolean(enableEOSIndexing.getValue());
    }

    /**
     * Takes raw text, unlike the other boolean setters, so whatever string is passed is what
     * isEOSIndexingEnabled later parses.
     */
    public static void setEnableEOSIndexing(String enableEOSIndexing) {
        SearchConfig.enableEOSIndexing.setValue(enableEOSIndexing);
    }

    /**
     * @return Excel output stream indexing limit in MB. If EOS file size is larger, indexing will be skipped.
     */
    public static Integer getEosExcelOutputSizeLimitMB() {
        return Integer.parseInt(eosExcelOutputSizeLimitMB.getValue());
    }

    /**
     * Sets parameter for Excel output stream indexing
     */
    public static void setEosExcelOutputSizeLimitMB(Integer excelFileSizeLimit) {
        SearchConfig.eosExcelOutputSizeLimitMB.setValue(String.valueOf(excelFileSizeLimit));
    }

    /**
     * Returns true if currents system is Windows; otherwise returns false.
     */
    public static boolean isRunningWindows() {
        String osName = System.getProperty("os.name");
        // startsWithIgnoreCase returns false for a null os.name, so a missing property reads as
        // not Windows; "Windows 10" gives true.
        return StringUtils.startsWithIgnoreCase(osName, "windows");
    }

    public static String getNavFilter() {
        return navFilter.getValue();
    }

    public static void setNavFilter(String filter) {
        navFilter.setValue(filter);
    }

    public static String getCMUrl() {
        if (cmURL == null) {
            // Reads the contentManager property only while the cached value is null, so a null
            // result is looked up again on the next call, and setCMUrl(null) forces a fresh read.
            cmURL = ConfigurationPropertyFactory.getInstance().getStringProperty("contentManager", null).get();
        }
        return cmURL;
    }

    public static void setCMUrl(String url) {
        cmURL = url;
    }

    public static boolean isPostFilterPermissionCheckEnabled() {
        return Boolean.parseBoolean(enablePostFilterPermissionCheck.getValue());
    }

    public static void enablePostFilterPermissionCheck(boolean enable) {
        // Boolean.toString stores exactly "true" or "false".
        SearchConfig.enablePostFilterPermissionCheck.setValue(Boolean.toString(enable));
    }

    public static void setMaxTraceMsgLength(int maxTraceMsgLength) {
        SearchConfig.maxTraceMsgLength.setValue(String.valueOf(maxTraceMsgLength));
    }

    public static int getMaxTraceMsgLength() {
        return Integer.parseInt(maxTraceMsgLength.getValue());
    }

    public static Integer getPoliciesCacheMaxSize() {
        return Integer.parseInt(policiesCacheMaxSize.getValue());
    }

    /**
     * The name differs from getPoliciesCacheMaxSize, but it writes the same property that the
     * getter reads.
     */
    public static void setPoliciesCacheSize(int policiesCacheSize) {
        SearchConfig.policiesCacheMaxSize.setValue(String.valueOf(policiesCacheSize));
    }

    public static int getMaxCollectCount() {
        return Integer.parseInt(maxCollectCount.getValue());
    }

    public static void setMaxCollectCount(int maxCollectCount) {
        SearchConfig.maxCollectCount.setValue(String.valueOf(maxCollectCount));
    }

    public static boolean areThreadPoolsEnabled() {
        return Boolean.parseBoolean(enableThreadPools.getValue());
    }

    public static void setEnableThreadPools(Boolean enableThreadPools) {
        // enableThreadPools must not be null, since toString is called on it.
        SearchConfig.enableThreadPools.setValue(enableThreadPools.toString());
    }

    public static int getLongDurationThreadPoolSize() {
        return Integer.parseInt(longDurationThreadPoolSize.getValue());
    }

    public static void setLongDurationThreadPoolSize(int longDurationThreadPoolSize) {
        SearchConfig.longDurationThreadPoolSize.setValue(String.valueOf(longDurationThreadPoolSize));
    }

    public static long getTerminationTimeoutInMillis() {
        // Parsed as a long, so values beyond int range are accepted here.
        return Long.parseLong(terminationTimeoutInMillis.getValue());
    }

    public static void setTerminationTimeoutInMillis(long terminationTimeoutInMillis) {
        SearchConfig.terminationTimeoutInMillis.setValue(String.valueOf(terminationTimeoutInMillis));
    }

    public static String getStaticCollectionsDirectory() {
        // Checks the file system on every call, so creating or removing the directory at runtime
        // changes the result of the next call.
        if (Files.exists(Paths.get(staticCollectionsDirectory))) {
            return staticCollectionsDirectory;
        } else {
            // returning default directory if static directory doesn't exist
            return DEFAULT_STATIC_COLLECTIONS_DIRECTORY;
        }
    }

    public static void setStaticCollectionsDirectory(String staticCollectionsDirectory) {
        SearchConfig.staticCollectionsDirectory = staticCollectionsDirectory;
    }

    public static void resetStaticCollectionsDirectory() {
        // Undoes any setStaticCollectionsDirectory by going back to the path derived from
        // install.dir.
        SearchConfig.staticCollectionsDirectory = STATIC_COLLECTIONS_DIRECTORY;
    }

    public static void setQueryOperator(String op) {
        queryOperator.setValue(op);
    }

    public static String getQueryOperator() {
        return queryOperator.getValue();
    }

    static String getDataDirectory(ConfigurationPropertyFactory cpf) {
        // A data.dir value that is not blank wins; a null, empty or whitespace-only value falls
        // through to the "data" property of the factory passed in, so " " yields the factory
        // value.
        return  StringUtils.isNotBlank(System.getProperty("data.dir")) ?
                System.getProperty("data.dir") :
                cpf.getStringProperty("data").get();
    }
}
