package com.ibm.bi.config.external;

import com.ibm.bi.config.util.ConfigurationUtils;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>
 * Provides DynamicConfigurations for properties files in a repository.
 * </p>
 * 
 * <p>
 * "repository" - a file path containing properties files for tenants 
 * of one origin - identified by host:port.
 * Example with tenant origin named "localhost_9234"
 * <pre>
 * repository
 * +- localhost_9234
 *    +- tenant_A_B
 *       +- configuration1.properties
 *    +- tenant_C
 *       +- configuration1.properties
 * </pre>
 * 
 * <p>
 * Dynamic configurations may be requested for
 * specific properties files:
 * <pre>
 * PropertiesReader rdr = new PropertiesReader(repository, executorService);
 * AbstractConfiguration cfg = rdr.getNamedConfigurationForPath("localhost_9234/tenant_A_B", 1);
 * </pre>
 * In this case, the cfg would hold the dynamic content of 
 * <pre>repository/localhost_9234/tenant_A_B/configuration1.properties</pre>
 * 
 * <p>
 * Configurations are cached per path and layer; repeated calls to
 * {@link #getNamedConfigurationForPath(String, int)} with the same arguments
 * return the same configuration. When running on cloud, the global
 * configuration is read from Flipper instead of a file.
 * </p>
 * 
 */
public class PropertiesReader {

	/**
	 * After the first poll, which starts without delay, each source is polled every 10000 ms.
	 */
	private static final int DELAY = 10000;
	private static final int INITIAL_DELAY = 0;
	/** this delay is used for the initial poll. */
	private static final int INITIAL_FLIPPER_DELAY = 0;
	public static final String CONFIGURATION_NAME = "com.ibm.bi.config.external.PropertiesReader.configurationName"; 
	public static final String EMPTY_CONFIGURATION = "com.ibm.bi.config.external.PropertiesReader.configurationEmpty"; 
	private static final Logger log = LoggerFactory.getLogger(PropertiesReader.class);
	private String localPath;
	private HashMap<String, AbstractConfiguration> fileConfigurationMap;
	protected DecodedKeyFactory decodedKeyFactory = new DecodedKeyFactory();
	private File repositoryRoot;
	private final ScheduledExecutorService executorService;

	/**
	 * 
	 * @param repositoryRoot the repository root
	 * @param executorService the executor service to run the polling schedulers on.
	 */
	public PropertiesReader(File repositoryRoot, ScheduledExecutorService executorService) {
		this.repositoryRoot = repositoryRoot;
		this.executorService = executorService;
		fileConfigurationMap = new HashMap<>();

	}

	/**
	 * gets the local path which is based on the computed origin.
	 * Example: localhost_12345
	 * @return the local path.
	 */
	String getLocalPath() {
		return localPath;
	}

	/**
	 * constructs the file object (no existence check). 
	 * Example: 
	 * <br/>
	 * <pre>
	 *  repository
	 *  + myhost_4352
	 *    + tenant1_a_b
	 *      + configuration1.properties
	 * </pre>
	 * is created with: <br/>
	 * <code>
	 *   getFileForPath("myhost_4352/tenant1_a_b",1);
	 * </code>
	 * 
	 * @param path relative path
	 * @param layer the number of the layer in the property hierarchy
	 * @return the configuration file for the path
	 * @see #getFileConfigurationForPath(String, int)
	 * @see #getPropertyFilename(int)
	 */
	public File getFileForPath(String path, int layer) {
		// No existence check. A file that does not exist simply yields no properties when polled.
		File file = new File(repositoryRoot, path);
		return new File(file, getPropertyFilename(layer));
	}


	protected String addPropfileToPath(String path, int layer) {
		// Cache key, e.g. ("global", 2) gives "global/configuration2.properties".
		return path + "/" + getPropertyFilename(layer);
	}

	private String getPropertyFilename(int layer) {
		// The layer goes straight into the name: layer 1 gives configuration1.properties. No range
		// check is made.
		return "configuration" + layer + ".properties"; 
	}

	/**
	 * Returns the (dynamic) configuration for the given path.
	 * If a configuration for that path existed before, it is returned.
	 * The configuration is marked with its name and whether it is empty.
	 * @param path relative path
	 * @param layer the number of the layer in the property hierarchy
	 * @return Configuration Properties
	 * @see #getFileForPath(String, int)
	 * @see #getPropertyFilename(int)
	 */
	public AbstractConfiguration getNamedConfigurationForPath(String path, int layer) {
		AbstractConfiguration configurationForPath = getFileConfigurationForPath(path, layer);
		// isEmpty is read before the two marker properties are added, since afterwards the
		// configuration would never be empty.
		configurationForPath.clearProperty(EMPTY_CONFIGURATION);
		configurationForPath.clearProperty(CONFIGURATION_NAME);
		configurationForPath.setProperty(EMPTY_CONFIGURATION, configurationForPath.isEmpty());
		configurationForPath.setProperty(CONFIGURATION_NAME, getNameForPath(path, layer));
		return configurationForPath;		
	}

	/**
	 * checks if the given NamedConfiguration is empty. It is considered empty iff
	 * {@link Configuration#isEmpty()} returns true, or if {@link #EMPTY_CONFIGURATION} is set to true.
	 * @param config the configuration property
	 * @return true iff empty as described above.
	 */
	public static boolean namedConfigurationIsEmpty(Configuration config) {
		// Both checks are needed because a named configuration is no longer isEmpty() once its
		// markers are set.
		return (config.isEmpty() || config.getBoolean(EMPTY_CONFIGURATION, false));
	}

	private String getNameForPath(String path, int layer) {
		// Example: ("localhost_9234/tenant_A_B", 1) gives
		// "localhost_9234/tenant_A_B/configuration1.properties", with forward slashes on every
		// platform.
		return FilenameUtils.separatorsToUnix(FilenameUtils.concat(path, getPropertyFilename(layer)));
	}

	/**
	 * creates the origin specifier string (host_port) from the uri.
	 * it is passed on as local path to the {@link DecodedKeyFactory}.
	 * @param localUri the URI from which the path is derived.
	 * @return the created local path.
	 */
	public String setLocalURI(String localUri) {
		try {
			URI uri = new URI(localUri);
			String host = uri.getHost();
			int port = uri.getPort();
			localPath = host + "_" + port; 
			decodedKeyFactory.setLocalPath(localPath);
		} catch (Exception e) {
			// On a parse failure, localPath and the factory keep their previous values.
			log.error("invalid local Uri", e);
		}
		return localPath;
	}

	/**
	 * gets the file or polled configuration that corresponds to the given path.
	 * A new configuration is created if no configuration could be found for the given path.
	 * @param path 
	 * @param layer the number of the layer in the property hierarchy 
	 * @return the configuration
	 */
	protected AbstractConfiguration getFileConfigurationForPath(String path, int layer) {
		String propPath = addPropfileToPath(path, layer);
		// Each path and layer pair gets one configuration and one polling task on the shared
		// executor.
		AbstractConfiguration propertiesConfiguration = fileConfigurationMap.get(propPath);
		if (propertiesConfiguration == null) {
			// Only the exact path "global" counts as global.
			propertiesConfiguration = createConfiguration(propPath, path.equals(DecodedKeyFactory.GLOBAL));
			fileConfigurationMap.put(propPath, propertiesConfiguration);
		}
		return propertiesConfiguration;
	}

	private AbstractConfiguration createConfiguration(String propPath, boolean isGlobal) {
		// On cloud, the global layer is read from Flipper under the same relative propPath.
		// Everything else, including global off cloud, is a file under repositoryRoot.
		if (ConfigurationUtils.runningOnCloud() && isGlobal) {
			return new DynamicFlipperConfiguration(executorService, INITIAL_FLIPPER_DELAY, DELAY, false, propPath, ConfigurationUtils.getFlipperhost(), ConfigurationUtils.getFlipperPort());	
		} else {
			File propertyFile = new File(repositoryRoot, propPath);
			// CRC checking is always on. Files without a {crc32} header still load, because the
			// filter passes them through unchecked.
			return new DynamicFileConfiguration(executorService, true, INITIAL_DELAY, DELAY, false, propertyFile);
		}
	}

}
