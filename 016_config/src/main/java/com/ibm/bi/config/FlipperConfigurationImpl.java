/*
 * Serves configuration reads and writes over a layered property store: a LiveProperties object
 * backed by the FlipperRestInterface. Only the two-argument constructor fills the store, loading
 * four global layers from the scraped startup settings, a read-write file that receives the
 * AAA.global value, a migrated ZK file and the metadata properties. Reads ask LiveProperties for a
 * merged view, using four layers for paths that start with "global" and one layer otherwise.
 * Writes go to layer 0 or straight into tenant stores. The sync lookups fall back to the
 * ConfigurationPropertyFactory, and then to a fixed default.
 */
package com.ibm.bi.config;

import com.google.common.collect.Lists;
import com.ibm.bi.config.external.CheckedInputStreamFilter;
import com.ibm.bi.config.external.DecodedKey;
import com.ibm.bi.config.external.DecodedKeyFactory;
import com.ibm.bi.config.external.PropertiesReader;
import com.ibm.bi.config.external.flipper.ConfigHolder;
import com.ibm.bi.config.external.flipper.FlipperRestInterface;
import com.ibm.bi.config.external.flipper.LiveProperties;
import com.ibm.bi.config.migration.ConfigurationMigrationHelper;
import com.ibm.bi.config.setup.ArchaiusSetup;
import com.ibm.bi.config.startupbridge.StartupXML;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.config.util.PropertiesConfigurationFactory;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FlipperConfigurationImpl extends ConfigConstants implements IConfiguration {

	private static final Logger LOG = LoggerFactory.getLogger(FlipperConfigurationImpl.class);
	
	/**
	 * Layer indices passed to LiveProperties; innerInitialize fills each one from a different
	 * source.
	 */
	public static final int GLOBAL_READWRITE_LAYER = 0, GLOBAL_ZK_LAYER = 1, GLOBAL_SCRAPED_LAYER = 2, GLOBAL_METADATA_LAYER = 3;
	/**
	 * getNumLayers picks between these two counts when asking for a merged view.
	 */
	public static final int NUM_LOCAL_LAYERS = 1;
	public static final int NUM_GLOBAL_LAYERS = 4;

	private FlipperRestInterface flipperRest;
	private LiveProperties liveProperties;
	private DecodedKeyFactory decodedKeyFactory;

	//key prefixes of startup settings; skipped when listing the global keys
	private static final String[] STARTUP_GLOBAL_PROPERTIES = {
		"metadata",
		"CM",
		"AAA",
		"supportedProductLocales",
		"supportedContentLocales",
		"supportedCurrencies",
		"supportedFonts",
		"productLocaleMap",
		"contentLocaleMap",
		"fontsMap",
		"timeZones",
		"cookieDomain",
		"cookiePath",
		"cookieSecure",
		"aliasRoots",
		"archiveLocationFileSchemeRoot",
		"deploymentPath"
	};
	
	//value returned when the property cannot be found
	private static final String DEFAULT_VALUE = "myDefault";
	
	/**
	 * Runs initialization at once, so both collaborators must be usable before this call.
	 */
	FlipperConfigurationImpl(DecodedKeyFactory decodedKeyFactory, FlipperRestInterface flipperRest) {
		this.decodedKeyFactory = decodedKeyFactory;
		this.flipperRest = flipperRest;
		initialize();
	}
	
	/**
	 * Leaves liveProperties and the collaborators null; only setLivePropertiesForTest can supply a
	 * store afterwards.
	 */
	public FlipperConfigurationImpl() {
	}
	
	private void initialize(){

		liveProperties = new LiveProperties(flipperRest);		
		// Exceptions from setup are logged, not thrown, so construction completes with whichever
		// layers were filled before the failure.
		try(AutoCloseable context = RequestContext.open("FlipperConfigurationImpl:"+decodedKeyFactory.getLocalPath()))
		{
			innerInitialize();
		}
		catch(Exception ex)
		{
			LOG.error("unexpected exception", ex);
		}
	}

	private void innerInitialize() {
		
		// With CM disabled no layer is filled, but liveProperties still exists and reads see empty
		// views.
		if(!ConfigurationUtils.isCMEnabled()) return;

		ArchaiusSetup archaiusSetup = ConfigurationPropertyFactory.getInstance().getArchaiusSetup();
		// Stays "aaa_default" unless layer 2 scraping succeeds; layer 2 must therefore run before
		// layer 0, which consumes this value. If the scraped settings have no "AAA" key, this
		// becomes null.
		String AAAsettings = "aaa_default";
		
		//layer 2 - global scraped properties
		CogStartupTransfer configTrans = new CogStartupTransfer(archaiusSetup);
		try
		{
			PropertiesConfiguration settings = configTrans.scrapeGlobalSettings();
			if(settings!=null)
			{
				AAAsettings = settings.getString("AAA");
				// The AAA entries are removed so layer 2 does not expose them; the value only
				// reappears as AAA.global in layer 0.
				settings.clearProperty("AAA");
				settings.clearProperty("AAA_NOSENSDATA");
				liveProperties.replace(settings, "global", GLOBAL_SCRAPED_LAYER);
			}
		}
		catch (Exception ex)
		{
			LOG.error("failed to update global settings layer 2", ex);
		}
		
		//layer 0 - global read-write layer
		if(ConfigurationUtils.isDynamicNamespaceEnabled()) {
			try
			{
				//Load existing configuration0.properties file
						
				LOG.debug("Load the configuration0.properties file if exists.");
				// Yields an empty configuration when the file is missing or cannot be read, so
				// AAA.global is still set.
				PropertiesConfiguration currentsettings = loadGlobalConfigProperties(archaiusSetup.getPropertiesReader(), GLOBAL_READWRITE_LAYER);
				
				String newsettings = StartupXML.getInstance().buildAAAsettings(AAAsettings);
				// Overwrites any AAA.global already stored in the file.
				currentsettings.setProperty("AAA.global", newsettings);
				LOG.debug("Set AAA.global settings from cogstartup.xml to configuration0.properties");
				
				liveProperties.replace(currentsettings, "global", GLOBAL_READWRITE_LAYER);
			}
			catch(Exception ex) 
			{
				LOG.error("failed to update global settings layer 0",ex);
			}
		}
		
		//layer 1 - global ZK file
		try
		{
			LOG.debug("Load the migrated ZK properties file {} if exists.");
			PropertiesConfiguration zkSettings = loadMigratedZKProperties(archaiusSetup.getPropertiesReader());
			zkSettings = ConfigurationMigrationHelper.getInstance().maybeMigrateConfiguration(zkSettings);
			// The migration helper may return null, in which case layer 1 is left untouched.
			if(zkSettings!=null)
			{
				LOG.info("copied settings from zookeeper: {}", propertiesToString(zkSettings));
				liveProperties.replace(zkSettings, "global", GLOBAL_ZK_LAYER);
			}
		}
		catch (Exception ex)
		{
			LOG.error("failed to update global settings layer 1", ex);
		}
		
		//layer 3 - global metadata properties
		try
		{
			PropertiesConfiguration metadata = archaiusSetup.getMetadataProperties();
			LOG.info("using global metadata settings: {}", propertiesToString(metadata));
			liveProperties.replace(metadata, "global", GLOBAL_METADATA_LAYER);
		}
		catch (Exception ex)
		{
			LOG.error("failed to update metadata settings layer 3", ex);
		}
	}
	
	/**
	 * Resolves the file for path "global" and the given layer. A missing file gives an empty
	 * configuration. A load failure returns a fresh empty one, discarding anything partly loaded.
	 */
	private PropertiesConfiguration loadGlobalConfigProperties(PropertiesReader propertiesReader, int layer) {
		PropertiesConfiguration config = PropertiesConfigurationFactory.make();
		File configPropFile = propertiesReader.getFileForPath("global", layer);
		if (!configPropFile.exists())
		{
			LOG.debug("properties file {} does not exist.", configPropFile);
			return config;
		}
	    
		LOG.debug("try to load properties from {}", configPropFile);
		try(InputStream checked = new CheckedInputStreamFilter(new FileInputStream(configPropFile))){
			config.load(checked);
			return config;
		}
		catch (Exception e){
			LOG.warn("exception loading existing properties from {}", configPropFile, e);
			return PropertiesConfigurationFactory.make();
		}
	}
	
	private PropertiesConfiguration loadMigratedZKProperties(PropertiesReader propertiesReader) {
		return loadGlobalConfigProperties(propertiesReader, GLOBAL_ZK_LAYER);
	}
	
	/**
	 * Renders the properties on one line by swapping the line separator for " , ". This changes
	 * the layout object held by props itself, so later saves of the same object use the same
	 * separator. Returns "-none-" if saving fails.
	 */
	private static String propertiesToString(PropertiesConfiguration props)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try
		{
			PropertiesConfigurationLayout	layout = props.getLayout();
			layout.setLineSeparator(" , ");
			props.setLayout(layout);
			props.save(baos);
			return baos.toString();
		}
		
		catch (ConfigurationException ex)
		{
			LOG.error("unexpected exception rendering properties as string", ex);
			return "-none-";
		}
	}
	
	/**
	 * For example, "global" and "global/x" get 4 layers, and "node1" gets 1.
	 */
	private int getNumLayers(String path)
	{
		return path.startsWith("global") ? NUM_GLOBAL_LAYERS : NUM_LOCAL_LAYERS;
	}

	@Override
	public JSONObject getall(String pathPrefix) throws Exception {
		
		JSONObject jsonObject = new JSONObject();						
		// An empty prefix is treated as a request for "global" and keeps startup keys hidden.
		if(pathPrefix.isEmpty()){
			JSONObject globalJson = getKeysForPath("global", true);
			jsonObject.put("global", globalJson);
		}
		else {
			// Startup keys are skipped only when the prefix is exactly "global".
			boolean bGlobal = pathPrefix.equals("global");
			JSONObject pathJson = getKeysForPath(pathPrefix, bGlobal);
			jsonObject.put(pathPrefix, pathJson);
		}		
		
		return jsonObject;
	}
	
	private JSONObject getKeysForPath(String pathPrefix, boolean bSkipStartup)
	{
		JSONObject jsonObject = new JSONObject();
		// The holder is closed when the block ends, so values are copied out as strings inside it.
		try(ConfigHolder holder = liveProperties.getMergedView(pathPrefix, getNumLayers(pathPrefix))){
			Iterator<String> list = holder.getConfig().getKeys();
			
			if (list != null) {
				while (list.hasNext()) {
					String key = list.next();
					if(bSkipStartup && isStartupGlobalSettings(key))
						continue;
					jsonObject.put(key, holder.getConfig().getString(key));
				}
			}
		}	
				
		return jsonObject;
	}

	/**
	 * Matches by prefix, so "AAA.global", "CMfoo" and "metadataX" all count as startup settings
	 * and are hidden from the global listing.
	 */
	private boolean isStartupGlobalSettings(String key)
	{
		for(String prop : STARTUP_GLOBAL_PROPERTIES) {
			if (key.startsWith(prop)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public JSONObject get(String dir, boolean bSync) throws Exception{
		
		JSONObject jsonObject = new JSONObject();
		if(dir==null)
			return jsonObject;
		
		else if("nodes/*".equals(dir)) {
			//return everything
			jsonObject = getAllNodeValues();
		}
		else if( (dir.length() > 2) && dir.endsWith("/*")){
			//return getall
			String path = dir.substring(0, dir.length()-2);
			path = ConfigurationUtils.replacePathDelimiter(path);
			jsonObject = getall(path);
		}
		else if("nodes".equals(dir)){
			//return all the nodes
			JSONArray jsonArray = new JSONArray();
			jsonArray.addAll(Lists.newArrayList(flipperRest.listPaths()));
			jsonObject.put("nodes", jsonArray);
		}
		else if(dir.startsWith("nodes/") || dir.startsWith("global/")){
			String key = dir;
			if(dir.startsWith("nodes/")){
				key = dir.substring("nodes/".length()); //remove node prefix
			}

			//look into the flipper merged config view
			DecodedKey dk = decodedKeyFactory.decodeKey(key);
			String path = dk.getPath();
			
			try(ConfigHolder holder = liveProperties.getMergedView(path, getNumLayers(path))){
				String value = holder.getConfig().getString(dk.getPropertyKey());		
				jsonObject.put(dk.getPropertyKey(), value);
			}
		}
		else {
			String propValue;
			// bSync chooses between the live merged lookup with fallback and the cache-only
			// lookup.
			if(bSync){
				propValue = getValue(dir);
			}
			else {
				propValue = getCachedValue(dir);
			}
			jsonObject.put(dir, propValue);
		}
		
		return jsonObject;
	}

	/**
	 * Copies raw property objects rather than strings, so multi-valued keys keep their stored
	 * form.
	 */
	private void getAllValues(JSONObject jsonObject, PropertiesConfiguration config) {
		if(jsonObject == null)
			return;
		Iterator<String> iter = config.getKeys();		
		while(iter.hasNext())
		{
		    String key = iter.next().toString();
		    Object value = config.getProperty(key);
		    jsonObject.put(key, value);
		}
	}

	/**
	 * Read-modify-write on layer 0 of the scope. Existing keys are overwritten, and a key repeated
	 * in the list ends with its last value. The whole view is then handed back to update.
	 */
	@Override
	public void putMany(String scope, List<Map.Entry<String,String>> settings) throws Exception {
		
		if(settings.isEmpty()) return;
		
		int layer = GLOBAL_READWRITE_LAYER;
		PropertiesConfiguration props = liveProperties.getView(scope, layer);
		if(props==null) props = PropertiesConfigurationFactory.make();
		
		for(Map.Entry<String, String> pair : settings)
		{
			props.setProperty(pair.getKey(), pair.getValue());
		}				
		
		liveProperties.update(props, scope, layer);
	}

	@Override
	public void deleteKey(String dir) throws Exception {
		
		// The raw path is split into a store path and a property key; only the layer-0 entry is
		// removed.
		DecodedKey dk = decodedKeyFactory.decodeKey(dir);
		liveProperties.deletekey(dk.getPath(), dk.getPropertyKey(), GLOBAL_READWRITE_LAYER);
	}
	
	/**
	 * Skips the live layers and returns "myDefault" when the factory has no value.
	 */
	@Override
	public String getCachedValue(String rawPath) {
		String keypath = getKeyPath(rawPath);
		
		LOG.debug("getCachedValue - rawpath= '{}', keypath = '{}'", rawPath, keypath);
		return ConfigurationPropertyFactory.getInstance().getStringProperty(keypath, DEFAULT_VALUE).get();
		
	}

	@Override
	public String getValue(String rawPath) {
		String keypath = getKeyPath(rawPath);
		
		LOG.debug("getValue - rawpath= '{}', keypath = '{}'", rawPath, keypath);
		
		// The live lookup always uses the merged "global" view, whatever path the key came from. A
		// missing or empty value falls back to the factory, then to "myDefault".
		String value = getLiveValue(keypath);
		if(StringUtils.isNotEmpty(value)) {
			return value;
		}
		return ConfigurationPropertyFactory.getInstance().getStringProperty(keypath, DEFAULT_VALUE).get();
	}

	protected String getKeyPath(String rawPath) {
		
		ConfigurationPropertyFactory configPropInst = ConfigurationPropertyFactory.getInstance();;
		String keyPath = rawPath;
		//"expandconfig/global/AAA.db2.php.sap.viewMode"
		if (keyPath != null && keyPath.startsWith("expandconfig/")){ 
			// 13 is the length of "expandconfig/", so "expandconfig/global/AAA.x" becomes
			// "global/AAA.x" before delimiter replacement. These paths skip the non-sensitive key
			// mapping applied below.
			keyPath = keyPath.substring(13, keyPath.length());
			keyPath = ConfigurationUtils.replacePathDelimiter(keyPath);
		}
		else
		{
			keyPath = ConfigurationUtils.replacePathDelimiter(keyPath); ;
			keyPath = configPropInst.getNoneSensitiveKeyname(keyPath);
		}
		
		return keyPath;
	}

	/**
	 * Returns null both when the key is absent and when its value is empty, which lets getValue
	 * fall through.
	 */
	private String getLiveValue(String keyPath) {
		
		try(ConfigHolder holder = liveProperties.getMergedView("global", NUM_GLOBAL_LAYERS)){
			
			String value = holder.getConfig().getString(keyPath);
			if(StringUtils.isNotEmpty(value)){					
				LOG.debug("reply with live global value, key: {}, value: \"{}\"", keyPath, value);
				return value;
			}			
		}
		
		return null;
	}
	
	@Override
	public JSONObject getMany(ArrayList<String> keys) {
		
		// Returns null, not an empty object, for a null or empty key list.
		if(keys==null || keys.isEmpty()){
			LOG.debug("getMany() - keys list is empty. Return null.");
			return null;
		}
		
		JSONObject jsonObject = new JSONObject();
		
		try(ConfigHolder holder = liveProperties.getMergedView("global", NUM_GLOBAL_LAYERS);){
			for(int ii=0; ii<keys.size(); ii++){
				String key = keys.get(ii);
				// Keys missing from the merged global view are still put, with a null value.
				String value = holder.getConfig().getString(key);
				LOG.debug("getMany() - add live global value, key: {}, value: \"{}\"", key, value);
				jsonObject.put(key, value);
			}
		}
	
		return jsonObject;
	}
	
	/**
	 * Skips the "global" path. Every other path is merged with getNumLayers, so a name like
	 * "globalX" gets four layers.
	 */
	public JSONObject getAllNodeValues() throws Exception{
		
		//return everything
		JSONObject jsonObject = new JSONObject();
		
		for(String node : flipperRest.listPaths()){
			if(!node.equals("global")){
				JSONObject nodeValues = getNodeValues(node);
				jsonObject.put(node, nodeValues);
			}
		}
		return jsonObject;
	}
	
	public JSONObject getNodeValues(String nodeName) throws Exception {
		
		JSONObject jsonObject = new JSONObject();
		
		try(ConfigHolder holder = liveProperties.getMergedView(nodeName, getNumLayers(nodeName))){
			 
			 Iterator<String> iterator = holder.getConfig().getKeys();
			 while(iterator.hasNext()){
				String key = iterator.next();
				jsonObject.put(key, holder.getConfig().getString(key));
			}
		}
			 
		return jsonObject;
	}
	
	@Override
	public void putTenantInfo(String scope, List<Map.Entry<String, String>> settings, String subject) throws Exception {
		if(settings.isEmpty()) return;

		String tenantFullPath = getTenantFullPath(scope, subject);
		// Reads the tenant store directly rather than through the layers, merges the new pairs
		// into it, and writes the whole configuration back.
		PropertiesConfiguration props = flipperRest.getConfiguration(tenantFullPath); //get the live properties from flipper
				
		if(props==null) props = PropertiesConfigurationFactory.make();
		
		for(Map.Entry<String, String> pair : settings)
		{
			props.setProperty(pair.getKey(), pair.getValue());
		}		
		liveProperties.updateStore(props, getTenantFullPath(scope, subject));
	}
	
	/**
	 * For example, scope "tenants" and subject "abc" give "tenants/abc.properties".
	 */
	protected String getTenantFullPath(String scope, String subject) {
		return scope + "/" + subject + ".properties";
	}
	
	//returns a set of key-value pairs
	@Override
	public JSONObject getTenantResource(String tenantScope, String subject){
		
		JSONObject jsonObject = new JSONObject();
		
		// A null scope or a missing store both yield an empty object.
		if (tenantScope==null)
			return jsonObject;
		String tenantFullPath = getTenantFullPath(tenantScope, subject);
		PropertiesConfiguration config = flipperRest.getConfiguration(tenantFullPath);
		if (config!=null)
			getAllValues(jsonObject, config);
		
		return jsonObject;
	}
	
	@Override
	public JSONObject getPersistedKeys(String scope){
		JSONObject jsonObject = new JSONObject();
		// Only the "global" scope is served: it reads global/configuration0.properties straight
		// from the store, bypassing the merged view. Any other scope gives an empty object.
		if (scope!=null && scope.equals("global")){
			String path = "global/configuration0.properties"; 
			PropertiesConfiguration config = flipperRest.getConfiguration(path);
			if (config!=null)
				getAllValues(jsonObject, config);
		}
		return jsonObject;
	}
	
	@Override
	public int deleteTenantResource(String tenantScope) throws Exception {		
		
	    // Returns the store's integer result unchanged.
	    return flipperRest.delete(tenantScope);		   
	}

	/**
	 * Swaps the store without rerunning initialization, so the new store's contents are used as
	 * they are.
	 */
	protected void setLivePropertiesForTest(LiveProperties liveProp)
	{
		this.liveProperties = liveProp;
	}
}
