package com.ibm.bi.config.setup;

import com.ibm.bi.config.external.DynamicFileConfiguration;
import com.ibm.bi.config.external.PropertiesReader;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.config.util.PropertiesConfigurationFactory;
import com.ibm.bi.rest.RESTClientFactory;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConcurrentMapConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicConfiguration;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicURLConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.EnvironmentConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initialize archaius for configuration management.
 */
public class ArchaiusSetup {

    private static final Logger log = LoggerFactory.getLogger(ArchaiusSetup.class);

    public static final int NUM_GLOBAL_LAYERS = 4;

    /**
     * Maps a sensitive key name to its non-sensitive name. It is filled from cogstartup during
     * addConfiguration.
     */
    private HashMap<String, String> sensitiveConfigEntries = new HashMap<String, String>();

    static final String COGSTARTUP_FILE_NAME = "configuration/cogstartup.xml";
    static final String COGLOCALE_FILE_NAME = "configuration/coglocale.xml";
    private static final String WHITELIST_FILENAME = "configuration/bi-environment-whitelist";
    
    /**
     * First poll runs immediately, then every 10000 ms (10 s), for both file and URL layers.
     */
    private static final int initialDelayMillis = 0;
    private static final int delayMillis = 10000;

    private static final String STATIC_CONFIGURATION = "configuration/startup-configuration.properties";
    private static final String DISPATCHER_GLOBAL_CONFIGURATION = "configuration/dispatcher_global.properties";
    public static final String META_FILENAME = "configuration/metadata/xml/category_definition.xml";
        
    /**
     * The composite configuration which wraps multiple configuration sources into a single cohesive configuration
     */
    private final ConcurrentCompositeConfiguration compositeConfiguration = new ConcurrentCompositeConfiguration();
    // polling layers made here; the properties reader keeps its own layers and gives them back on re-init
    private final List<DynamicConfiguration> pollingLayers = new ArrayList<>();

    private ConfigurationSourceFactoryInt configurationSourceFactory;
    private CogstartupConfiguration cogstartupConfigurationInst;
    private CogLocaleConfiguration coglocaleConfigurationInst;
    private PropertiesReader propertiesReaderInst;
    private ArrayList<PredefinedConfiguration> predefinedConfigurationInst;
    private String localNodeName;

    private int indexBottomGlobal;
	private final ScheduledExecutorService executorService;

	/**
     * Disable the archaius default configuration.
     */
    static {
        // These properties must be set before Archaius reads them, which is why they sit in a
        // static block of the class that installs the configuration. With the default config
        // disabled, only the composite built here is installed. With delimiter parsing off, values
        // with commas stay single strings.
        System.setProperty("archaius.dynamicProperty.disableDefaultConfig", "true");
        // turn off archaius key delimiter parsing
        System.setProperty("archaius.configuration.disableDelimiterParsing", "true");

    };

    /**
     *
     * @param configurationSourceFactory
     * @param propertiesReader - PropertiesReader to set in ArchaiusSetup
     * @param executorService - executor service for dynamic file configuration
     */
    public ArchaiusSetup(ConfigurationSourceFactoryInt configurationSourceFactory,
            PropertiesReader propertiesReader, ScheduledExecutorService executorService) {
        this.configurationSourceFactory = configurationSourceFactory;
        this.executorService = executorService;
        this.propertiesReaderInst = propertiesReader;
    }

    /**
     * Set the cogstartup configuration object to configInst
     *
     * @param configInst - the cogstartup configuration object
     */
    protected void setCogstartupConfigurationInst(CogstartupConfiguration configInst){
        this.cogstartupConfigurationInst = configInst;
    }

    public void setConfigurationSourceFactory(ConfigurationSourceFactoryInt configurationSourceFactory) {
        this.configurationSourceFactory = configurationSourceFactory;
    }

    /**
     * @return CogstartupConfiguration object
     * @throws ConfigurationException
     */
    public CogstartupConfiguration getCogStartupConfig() throws ConfigurationException {
        // Unlike getCogstartupConfigInst, this throws instead of returning null when cogstartup
        // failed to load or was never set.
        if(this.cogstartupConfigurationInst != null){
            return this.cogstartupConfigurationInst;
        }else{
            throw new ConfigurationException("CogStartupConfiguration is null.");
        }
    }

    /**
     * @return CogLocaleConfiguration object
     * @throws ConfigurationException
     */

    public CogLocaleConfiguration getCogLocaleConfig() throws ConfigurationException {
        if(this.coglocaleConfigurationInst != null){
            return this.coglocaleConfigurationInst;
        }else{
            throw new ConfigurationException("CogLocaleConfiguration is null.");
        }
    }

    /**
     * @return PropertiesReader object
     */
    public PropertiesReader getPropertiesReader(){
        return this.propertiesReaderInst;
    }

    /**
     * @return PredefinedConfiguration object(list of configuration for each metadata
     * category file)
     */
    public ArrayList<PredefinedConfiguration> getPredefinedConfiguration(){
        return predefinedConfigurationInst;
    }
    
    /**
     * @return all predefined keys annotated as secure in metadata
     */
    public ArrayList<String> getPredefinedSecureKeys() {
    	ArrayList<String> predefinedSecureKeys = new ArrayList<String>();
    	if (this.predefinedConfigurationInst != null && !this.predefinedConfigurationInst.isEmpty()) {
    		for (PredefinedConfiguration predConfig : this.predefinedConfigurationInst) {
    			// Secure keys from every metadata file are concatenated. Duplicates are kept.
    			if (predConfig != null && predConfig.getSecureKeys().size() > 0) {
    				predefinedSecureKeys.addAll(predConfig.getSecureKeys());
    			}
    		}
    	}
    	return predefinedSecureKeys;
    }


    /**
     * Initialize the configuration object
     *
     */
    public void initialize(){
        // clear excess configurations
        if (ConfigurationManager.isConfigurationInstalled()) {
            // A configuration is already installed, so this is a re-initialisation. The existing
            // composite is emptied and refilled instead of being installed a second time.
            // Polling layers made here are stopped before they are dropped.
            for (DynamicConfiguration config : pollingLayers) {
                config.stopLoading();
            }
            pollingLayers.clear();
            compositeConfiguration.clear();
        }
        // add environment configuration first
        addEnvironmentConfiguration();
        
        // load predefined configuration structure
        this.predefinedConfigurationInst = loadPredefinedConfiguration();

        if (!ConfigurationManager.isConfigurationInstalled()) {
            // Installs the composite only once. The layers added below reach Archaius through this
            // same object.
            DynamicPropertyFactory.initWithConfigurationSource(this.compositeConfiguration);
        }

        // adds startup configuration hierarchy
        addConfiguration(this.propertiesReaderInst);

        // add system dispatcher global configuration
        addDispatcherProperties();

        // add predefined configuration from metadata files
        addPredefinedConfiguration(this.predefinedConfigurationInst);

        // add static configuration properties overrides
        addFileProperties(STATIC_CONFIGURATION, false);
    }
    
    /**
     * Add configuration info to configuration from configuration hierarchies
     *
     * @param propertiesReader
     */
    public void addConfiguration(PropertiesReader propertiesReader){
        // add cogstartup info
        this.cogstartupConfigurationInst = addCogstartupConfiguration();

        // add sensitive configuration entries from cogstartup
        addSensitiveConfigEntries(this.cogstartupConfigurationInst);

        // configure properties hierarchy
        setupNodeName(this.cogstartupConfigurationInst, propertiesReader);
        
        // add coglocale info
        this.coglocaleConfigurationInst = addCogLocaleConfiguration();

        // The REST client factory is started only on cloud, before the properties layers are
        // added.
        if (ConfigurationUtils.runningOnCloud()) {
            startRestClientFactory();
        }

        // add dispatcher global configuration
        addFileProperties(DISPATCHER_GLOBAL_CONFIGURATION, false);

        // add properties configuration
        addPropertiesConfiguration(propertiesReader);
        
        // add cloud config entries
        addCloudConfigEntries();
    }
    
    /**
     * Add cloud configuration entries taken from cogstartup configuration.
     */
    protected void addCloudConfigEntries() {
        // Cogstartup failed to load, so none of the cloud entries can be read.
        if (getCogstartupConfigInst() == null) {
            log.error("cogstartup config Inst not initialized yet.");
            return;
        }
        try {
            // All three entries share one try block, so an exception on one skips the entries
            // after it.
            addCloudConfigEntry("externalDispatcherScheme");
            addCloudConfigEntry("externalDispatcherHost");
            addCloudConfigEntryInt("externalDispatcherPort");
        } catch (Exception e) {
            log.error("addCloudConfigEntries - unable to add cloud config entries with exception: ", e);
        }
    }

    /**
     * Add a cloud configuration entry with the value picked up from cogstartup configuration.
     * If the key value is blank, nothing is added.
     */
    protected void addCloudConfigEntry(String keyname) {
        String keyvalue = getCogstartupConfigInst().getString(keyname);
        if (!StringUtils.isBlank(keyvalue)) {
            ConfigurationUtils.addCloudConfigEntry(keyname, keyvalue);
            log.debug("addCloudConfigEntry - add key='{}', value='{}'", keyname, keyvalue);
        }
    }
    
    protected CogstartupConfiguration getCogstartupConfigInst() {
        return cogstartupConfigurationInst;
    }
    
    /**
     * Add a cloud configuration entry with the integer value picked up from cogstartup configuration.
     */
    protected void addCloudConfigEntryInt(String keyname) {
        int keyvalue = getCogstartupConfigInst().getInt(keyname);
        String keystr = Integer.toString(keyvalue);
        if (!StringUtils.isBlank(keystr)) {
            ConfigurationUtils.addCloudConfigEntry(keyname, keystr);
            log.debug("addCloudConfigEntryInt - add key='{}', value='{}'", keyname, keystr);
        }
    }

    /**
     * to setup node name for PropertiesReader to pass the configuration from the
     * right node.
     *
     * @param cogstartupConfig
     * @param propertiesReader
     */
    public void setupNodeName(CogstartupConfiguration cogstartupConfig, PropertiesReader propertiesReader) {
        String externalDispatcher = null;
        if (cogstartupConfig != null) {
            externalDispatcher = cogstartupConfig.getString("externalDispatcher");
          }

          if (externalDispatcher == null || externalDispatcher.isEmpty()) {
              externalDispatcher =
                      "http://localhost:9300/p2pd/dispatch";
          }

        // If cogstartup is missing or has no externalDispatcher, the node is resolved from the
        // fixed local dispatcher URI.
        localNodeName = propertiesReader.setLocalURI(externalDispatcher);
    }

    private void addSensitiveConfigEntries(CogstartupConfiguration cogstartupConfig) {
        if (cogstartupConfig != null) {
            // Global entries are added after the per-entry ones, so on a duplicate sensitive key
            // the global mapping wins.
            addSensitiveConfigEntries(cogstartupConfig.getSensitiveConfigEntries());
        	addSensitiveConfigEntries(cogstartupConfig.getGlobalSensDataEntry());
        }
    }

    /**
     * Load the predefined configuration to objects from the metadata files
     *
     * @return: PredefinedConfiguration objects(list)
     */
    public ArrayList<PredefinedConfiguration> loadPredefinedConfiguration() {
    	ArrayList<PredefinedConfiguration> predConfigList = new ArrayList<PredefinedConfiguration>();

        String metadataPath = configurationSourceFactory.getMetadataPath();
        log.debug("metadata path is: {}", metadataPath);

        // Find all metadata files in the metadata path
        ArrayList<String> metadataFiles = ConfigurationUtils
                .getMetadataFiles(configurationSourceFactory.getMetadataPath());

        if ((metadataFiles != null) && (!metadataFiles.isEmpty())) {
            for (String filePath : metadataFiles) {
                // Parse each metadata file
            	try{
            		log.debug("processing metadata file:" + filePath);
            		PredefinedConfiguration config = new PredefinedConfiguration(filePath);
            		predConfigList.add(config);
            	}
            	catch(ConfigurationException e){
                    // ignore parsing exception for some metadata files, continue processing
                    // other metadata files
                    log.error("Exception occurred during adding metadata configuration. FilePath=" + filePath
                    		+ ". Details:\r\n" + e.getLocalizedMessage());
                    log.debug("exception details", e);
            	}
            }
        }

        return predConfigList;
    }

    /**
     * Load the predefined configuration from metadata files and set the values
     */
    private void addPredefinedConfiguration(ArrayList<PredefinedConfiguration> predConfigList) {
        if ((predConfigList != null) && (!predConfigList.isEmpty())) {
        	for(PredefinedConfiguration config : predConfigList){
        		// Metadata layers go in after the dispatcher properties, in the order the metadata
        		// files were returned.
        		if(config != null){
                    // Add PredefinedConfiguration configuration
                    addCogXMLConfiguration(config, "metadata");
          		}
        	}
        }
    }

    /**
     * add locale information to the composite map.
     *
     * @return CogLocaleConfiguration object
     */
    private CogLocaleConfiguration addCogLocaleConfiguration() {
    	CogLocaleConfiguration config = null;
        // Locale configuration is only loaded when CM is enabled; otherwise the result is null and
        // no layer is added.
        if (!ConfigurationUtils.isCMEnabled()) {
            return config;
        }
        try {
            config = this.configurationSourceFactory.getCogLocaleConfiguration();
            addCogXMLConfiguration(config, "cogLocale");
        } catch (ConfigurationException e) {
            // configuration errors in coglocale, continue without it
            log.error("Exception occurred during adding CogLocale configuration. \r\n" + e.getMessage());
            log.debug("exception details", e);
        }
        return config;
	}

    /**
     * add configuration information from cogstartup.xml to the composite map.
     *
     * @return CogstartupConfiguration object
     */
    private CogstartupConfiguration addCogstartupConfiguration(){
        CogstartupConfiguration config = null;
        try {
        	config = this.configurationSourceFactory.getCogstartupConfiguration();
        	addCogXMLConfiguration(config, "cogstartup");
        } catch (ConfigurationException e) {
            // configuration errors in cogstartup, continue without it
            // TODO: more precise error: specify which cogstartup was not found or not parsed
            log.error("Unable to parse startup file, ignored ", e);
        }
        return config;
    }
    /**
     * add information from CogXMLConfiguration object to the composite map.
     *
     * @param config - CogXMLConfiguration
     * @param fileName
     */
    private void addCogXMLConfiguration(CogXMLConfiguration config, String fileName){
        // Wraps the XML configuration as a map-backed Archaius component so it can join the
        // composite.
        AbstractConfiguration cogXMLConfig = new ConcurrentMapConfiguration(config);
        addConfiguration(fileName, cogXMLConfig);
    }

    /**
     * add properties file based configuration layers to the composite map.
     */
    public void addPropertiesConfiguration(PropertiesReader propertiesReader) {
        // Properties configuration
        addConfigurationWithName(propertiesReader.getNamedConfigurationForPath(localNodeName, 0));
        /* add /global layers */
        for (int layer = 0; layer < NUM_GLOBAL_LAYERS; layer++) {
        	addConfigurationWithName(propertiesReader.getNamedConfigurationForPath("global", layer));
        }

        // The global layers are the last components added at this point, so this index is the
        // lowest-level global layer (layer NUM_GLOBAL_LAYERS - 1). The list also holds the
        // composite's own container configuration, which always stays last, so the layer sits
        // just before it. For example, with environment, cogstartup, cogLocale, dispatcher global,
        // the node layer and four global layers, the size is 10 and the index is 8. Components
        // added later by initialize() do not move it, but any component inserted before this call
        // would.
        indexBottomGlobal = compositeConfiguration.getConfigurations().size() - 2;
    }
    
    /**
     * Checks if configuration sources are ready.
     * @return true when running on cloud, otherwise true only if the two bottom global
     * configurations are not empty
     */
    public boolean configSourcesReady(){
        // Checks the last two global layers, at indexBottomGlobal and the one above it. This is
        // only meaningful after addPropertiesConfiguration has run; before that, indexBottomGlobal
        // is still 0. It also relies on NUM_GLOBAL_LAYERS being at least 2.
        return ConfigurationUtils.runningOnCloud() || (
        		!PropertiesReader.namedConfigurationIsEmpty(
                		compositeConfiguration.getConfiguration(indexBottomGlobal)) &&
                		!PropertiesReader.namedConfigurationIsEmpty(
                				compositeConfiguration.getConfiguration(indexBottomGlobal - 1)));
    }

    /**
     * Start RestClient Factory Instance
     */
    public void startRestClientFactory() {
    	RESTClientFactory.getInstance().startup();
    }

    /**
     * Adds the given configuration to the composite using the configuration name it carries internally
     *
     * @param localConfiguration
     */
    protected void addConfigurationWithName(AbstractConfiguration localConfiguration) {
        // The name comes from a key stored inside the configuration itself. If the key is absent,
        // the component is added with a null name.
        String name = localConfiguration.getString("com.ibm.bi.config.external.PropertiesReader.configurationName");
        addConfiguration(name, localConfiguration);
    }

    /* add dispatcher properties, from a jar URL or from a file */
    private void addDispatcherProperties() {
        URL dispatcherProperties = getDispatcherPropertiesFilename();

        try {
            // A jar URL cannot be turned into a filesystem path, so jar entries are polled as a
            // URL. Other URLs go through the file-based layer. A null URL fails here with a
            // NullPointerException.
            if ("jar".equals(dispatcherProperties.getProtocol())) {
                DynamicURLConfiguration propertiesConfiguration = new DynamicURLConfiguration(initialDelayMillis, delayMillis, true,
                        dispatcherProperties.toString());
                pollingLayers.add(propertiesConfiguration);
                addConfiguration(dispatcherProperties.toString(), propertiesConfiguration);
            } else {
                String dispatcherPath = Paths.get(dispatcherProperties.toURI()).toString();
                addFileProperties(dispatcherPath, false);
            }
        } catch (URISyntaxException e) {
            log.error("unexpected exception", e);
        }
    }

    /**
     * @return dispatcher properties file URL
     */
    public URL getDispatcherPropertiesFilename() {
        return this.configurationSourceFactory.getDispatcherPropertiesFilename();
    }

    /**
     * Add a dynamic file configuration for the given properties file, creating the file if missing
     *
     * @param propertiesFilename
     * @param checkCRC
     */
    public void addFileProperties(String propertiesFilename, boolean checkCRC) {
        try {
        	File propFile = getPropertiesFile(propertiesFilename);
            DynamicFileConfiguration propertiesConfiguration = new DynamicFileConfiguration(
                    this.executorService, checkCRC, initialDelayMillis, delayMillis, true, propFile);
            pollingLayers.add(propertiesConfiguration);
            addConfiguration(propertiesFilename, propertiesConfiguration);
        } catch (Exception e) {
            log.error("Unable to parse dispatcher configuration ", e);
        }
    }

    private File getPropertiesFile(String propertiesFilename) {
    	String fileName = ConfigurationUtils.resolvePath(propertiesFilename);
    	File propertiesFile = new File(fileName);
    	// A missing file is created empty, so the layer always exists and later edits to it are
    	// picked up by polling.
    	maybeCreatePropertiesFile(propertiesFile);
    	return propertiesFile;
    }
    
    private void maybeCreatePropertiesFile(File propertiesFile) {
		try {
			propertiesFile.createNewFile();
		} catch (IOException e) {
			log.error("Unable to create empty properties file: \"" + propertiesFile + "\"", e);
		}
    }

    /**
     * Add a component of the composite configuration using the name given to the configuration.
     *
     * @param name
     * @param propertiesConfiguration
     */
    public void addConfiguration(String name, AbstractConfiguration propertiesConfiguration) {
        compositeConfiguration.addConfiguration(propertiesConfiguration, name);
    }

    /**
     * Adds an EnvironmentConfiguration to the composite configuration with the whitelist loaded from
     * the WHITELIST_FILENAME
     */
    private void addEnvironmentConfiguration() {
        Set<String> whitelist = loadWhitelistFromFile();
        EnvironmentConfiguration envConfig = new WhitelistEnvironmentConfiguration(whitelist);
        this.compositeConfiguration.addConfiguration(envConfig, "archaius.dynamicPropertyFactory.ENV_CONFIG");
    }

    /**
     * Returns the system environment variables whitelist from the default location. If the file is missing or
     * cannot be loaded, then an empty set is returned
     *
     * @return
     */
    private Set<String> loadWhitelistFromFile() {
        try {
            List<String> lines = FileUtils.readLines(
                    new File(ConfigurationUtils.resolvePath(WHITELIST_FILENAME)), "utf-8");
            // Each line is one environment variable name, matched as the whole line. Duplicate
            // lines collapse into one entry.
            return new HashSet<>(lines);
        } catch (IOException e) {
            // Only an IOException falls back to an empty whitelist. Other exceptions propagate out
            // of initialize().
            return new HashSet<>();
        }
    }

    /**
     * Get all the keys from the configurations whose name starts with keypath.
     *
     * @param keypath
     * @return
     */
    public ArrayList<String> getKeyNames(String keypath){
        ArrayList<String> keylist = new ArrayList<String>();

        // Get instance of system configuration
        ConcurrentCompositeConfiguration sysConfig = (ConcurrentCompositeConfiguration) ConfigurationManager.getConfigInstance();

        // Find all configurations contained in it
        List<String> namedConfigs = sysConfig.getConfigurationNameList();
        for(String name : namedConfigs){
            // Prefix match, so one keypath can select several named layers. A key present in more
            // than one layer is listed once per layer.
            if(name != null && name.startsWith(keypath)){
                Configuration config = sysConfig.getConfiguration(name);
                Iterator<String> it = config.getKeys();
                while(it.hasNext()){
                    String key = it.next();
                    // Check key length
                    if(key != null && key.length()>0){
                        keylist.add(key);
                    }
                }
            }
        }
        return keylist;
    }

    /**
     * Get the map containing sensitive configuration entries: key - sensitive key name,
     * value - non sensitive key name
     *
     * @return
     */
    public HashMap<String, String> getSensitiveConfigEntries(){
        return this.sensitiveConfigEntries;
    }

    /**
     * Add sensitive configuration entries to the map
     *
     * @param sensitiveConfigEntries
     */
    public void addSensitiveConfigEntries(HashMap<String, String> sensitiveConfigEntries){
        // The argument must not be null. A key already present gets the newer non-sensitive name.
        this.sensitiveConfigEntries.putAll(sensitiveConfigEntries);
    }
    
    /**
     * Get the non sensitive name for a key name.
     *
     * @param keyname
     * @return
     */
    public String getNonSensitiveFullKeyname(String keyname){
    	// Replaces only the last dot-separated segment. For example, "a.b.pwd" with the mapping
    	// pwd -> pwdName gives "a.b.pwdName". A key with no dot, or whose only dot is at index 0,
    	// is looked up whole.
    	int last = keyname.lastIndexOf(".");
    	if (last > 0) {
    		String lastpart = keyname.substring(last + 1, keyname.length());
    		String nonsen = findNonSensitiveKeyName(lastpart);
    		return keyname.substring(0, last + 1) + nonsen;
    	} else {
    		return findNonSensitiveKeyName(keyname);
    	}
    }

    private String findNonSensitiveKeyName(String keyname) {
    	String nonsen = this.sensitiveConfigEntries.get(keyname);
    	// If the key is unmapped or mapped to an empty name, it is returned unchanged.
    	if (nonsen == null || nonsen.length() == 0) {
    		return keyname;
    	}
    	return nonsen;
	}

    /**
     * @return a collection of metadata properties
     */
    public PropertiesConfiguration getMetadataProperties(){
		PropertiesConfiguration settings = PropertiesConfigurationFactory.make();
	    // This fails if called before initialize(), because the list is still null. When a key
	    // appears in several files, copy overwrites it, so the last file in list order supplies
	    // the value.
	    for(PredefinedConfiguration predefinedConfiguration : getPredefinedConfiguration()){
	        settings.copy(predefinedConfiguration);
	    }
	    return settings;
    }
}
