package com.ibm.bi.config.util;

import com.ibm.bi.config.ConfigurationPropertyFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of reusable util methods.
 * 
 */
public class ConfigurationUtils {
	
	/**
	 * Lookups below are cached in unsynchronized statics, so concurrent first calls may each
	 * compute a value and the last assignment wins.
	 */
	private static final Logger log = LoggerFactory.getLogger(ConfigurationUtils.class);    
	// constants
	private static String INSTALL_ROOT = null;
	private static String COGROOT_LINK_FILENAME = "cogroot.link";
	private static final String METADATA_PATH = "configuration/metadata/xml";
	private static final String CMPLST_TXT = "cmplst.txt";
	
	//Component name
	private static final String COMPNAME_CM = "CM";

	private static final String COMPNAME_DLS = "DLS";

	// The environment variable for the port of the external dispatcher
	private static final String ENVVAR_FLIPPER_PORT = "FLIPPER_PORT";
	
	// The environment variable for the host of the external dispatcher
	private static final String ENVVAR_FLIPPER_HOST = "FLIPPER_HOST";
	
	// The environment variable indicating if config is running in a cloud environment
	private static final String ENVVAR_RUNNING_ON_CLOUD = "RUNNING_ON_CLOUD";
	
	// The environment variable indicating if config is running with p2pd
	private static final String ENVVAR_RUNNING_WITH_P2PD = "RUNNING_WITH_P2PD";

        // The environment variable for the BI endpoint
        private static final String ENVVAR_BI_ENDPOINT = "BI_ENDPOINT";

	// The default host for Flipper
	private static final String HOST_LOCALHOST = "localhost";
	
	// The default port for Flipper
	private static final int FLIPPER_DEFAULT_PORT = 4300;
	
    // The config parameter for the Flipper node host name
    private static final String CNFG_FLIPPER_MEMBER_HOST = "CFS.configGroupMemberHost";

	// separator between host and install root directory in node ID
	private static final String NODE_ID_SEPARATOR = "#";

	// contents from the cmplst.txt file; loaded on demand via getCmpLstProperties() and cached here
	private static Properties cmpLstProperties = null;
	
	// The relative path (to install root) to the folder for repository files (reserved for flipper file repository)
	private static final String REPOSITORY_PATH = "configuration/data/flipper/config";

	// Relative path (to install root) to the location of the config_to_delete.txt file.
	private static final String CONFIG_TODELETE_FILE = "configuration/config_to_delete.txt";

    //The path of the "me" REST endpoint
    public static final String ME = "/v1/me";
	
	//The external disptacher config entries
	public static final String EXTERNAL_DISP_URL = "externalDispatcher";
	public static final String EXTERNAL_DISP_SCHEME = "externalDispatcherScheme";
	public static final String EXTERNAL_DISP_HOST = "externalDispatcherHost";
	public static final String EXTERNAL_DISP_PORT = "externalDispatcherPort";
	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_HTTPS = "https";

	// Config entries from external dispatcher for the cloud env.
	public static HashMap<String, String> cloudConfigEntries = new HashMap<String, String>();
		
	private static URL cogRootURL;
	
	private static String meRestUrl = null;
	
	// Cache flag for the CM service state: null means unchecked,
	// true means enabled, and false means not enabled.
	private static Boolean CMServiceEnabled;
	
	private ConfigurationUtils() {
		//do nothing
	}

	// return absolute dir where platform is installed
	public static String getInstallRoot() {
		// A found root is cached for the life of the class. A null result is not cached, so the
		// lookup is retried on every call until it succeeds.
		if (INSTALL_ROOT != null) {
			return INSTALL_ROOT;
		}

		String rootpath = null;
		String installdir = System.getProperty("install.dir"); //$NON-NLS-1$

		// An absolute install.dir takes precedence over cogroot.link. A relative or empty value is
		// ignored.
		if (isAbsolutePath(installdir)) {
			rootpath = installdir;
		}
		// get root from link file cogroot.link if install.dir is not set
		if (rootpath == null) {
			try {
				InputStream locationStream;
				// A URL set for tests replaces the classpath resource.
				if(cogRootURL != null) {
					locationStream = cogRootURL.openStream();
				} else {
					locationStream = Class.forName(
							"com.ibm.bi.config.util.ConfigurationUtils") //$NON-NLS-1$
							.getClassLoader().getResourceAsStream(COGROOT_LINK_FILENAME); //$NON-NLS-1$
				}
				
				if (null != locationStream) {
					try (BufferedReader read = new BufferedReader(new InputStreamReader(locationStream))) {
						// Only the first line of the link file is used, and it is canonicalized so
						// that "." and ".." segments are removed.
						rootpath = new File(read.readLine(), "./").getCanonicalPath(); //$NON-NLS-1$
						log.debug("Root path: " + rootpath);
					}
				}
			} catch (SecurityException ex) {
				log.debug("Exception processing cogroot.link: ", ex); //$NON-NLS-1$
			} catch (ClassNotFoundException ex) {
				log.debug("Exception processing cogroot.link: ", ex); //$NON-NLS-1$
			} catch (IOException ex) {
				log.debug("Exception processing cogroot.link: ", ex); //$NON-NLS-1$
			}
		}
		
		if (rootpath != null) {
			// Backslashes become forward slashes so callers can join paths with "/" on every
			// platform.
			INSTALL_ROOT = rootpath.replace('\\', '/');
		} else {
			INSTALL_ROOT = null;
		}
		
		return INSTALL_ROOT;
	}

	public static boolean isAbsolutePath(String path) {
		if ((null != path) && (path.length() > 0)) {
			File f = new File(path); 
			// A leading slash or backslash counts as absolute even where File.isAbsolute needs a
			// drive letter. For example, "\data" is absolute here on Windows.
			return f.isAbsolute() || path.charAt(0) == '/' || path.charAt(0) == '\\';
		}
		return false;
	}

	/**
	 * Returns "" for null or empty input, for an IOException, or for a relative path when no
	 * install root is known. Otherwise it returns a canonical path with forward slashes.
	 */
	public static String resolvePath(String inputPath) {
		String resultPath = ""; //$NON-NLS-1$

		if ( null != inputPath ) {
			if (inputPath.length() > 0) {
				// string is not empty
				if (isAbsolutePath(inputPath)) {
					// return same path if absolute
					try {
						File f = new File(inputPath);
						resultPath = f.getCanonicalPath();
					} catch (IOException e) {
						// in case of exception the result stays empty
						log.debug(
								"Unexpected IOException occurred for ConfigurationUtils.resolvePath():", //$NON-NLS-1$
								e);
					}
				} else {
					// resolve based on placement
					String root = getInstallRoot();
					if (null != root) {
						try {
							resultPath = new File(root, inputPath).getCanonicalPath();
						} catch (IOException ioe) {
							// in case of exception the result stays empty
							log.debug(
									"Unexpected IOException occurred for ConfigurationUtils.resolvePath():", //$NON-NLS-1$
									ioe);
						}
					}
				}
			}
		}
		
		return normalizePath(resultPath);
	}
	
	/**
	 * Updates path to be forward slash delimited. 
	 * 
	 * @param path
	 * @return
	 */
	public static String normalizePath(String path) {
		if (path != null) {
			return path.replace('\\', '/');
		} else {
			return "";
		}
	}

	// for test reset only
	public static void resetInstallRootForTest() {
		INSTALL_ROOT = null;
	}

	// for test use only
	public static void setCogRootLinkFileNameForTest(String filename) {
		COGROOT_LINK_FILENAME = filename;
	}

	private static String getLocalHostName() {
		InetAddress localhost;
		try {
			localhost = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			log.warn("Exception getting localhost ", e);
			localhost = null;
		}

		// Falls back to "" when the local host cannot be resolved, so the node ID still gets
		// built.
		return localhost != null ? localhost.getHostName() : "";
	}

	/**
	 * Replace all occurrence of the path delimiter (/) into property delimiter (.)
	 * 
	 * @param path
	 * @return string with path delimiters replaced by property delimiters
	 */
	public static String replacePathDelimiter(String path) {
		if (path != null) {
			return path.replace('/', '.');
		}
		
		return path;
	}

	
	/**
	 * Get a list of metadata file full path from rootPath/configuration/metadata/xml/
	 * Only the files ends with .xml is included.
	 * 
	 * @param rootPath
	 * @return
	 */
	public static ArrayList<String> getMetadataFiles(String rootPath) { 
		ArrayList<String> fullPaths = new ArrayList<String>();
		// The folder is read only one level deep. A missing folder gives an empty list.
		String metadataFolder = rootPath + "/" + METADATA_PATH;
        File file = new File(metadataFolder);
        if (file.exists()) {
	        File[] fileList = file.listFiles();
	        for (File fileName : fileList) {
	            try {
			    	if (fileName.isFile() && fileName.getName().endsWith(".xml"))
			    		fullPaths.add(fileName.getCanonicalPath());
				} catch (IOException e) {
			    	log.error("IOException occurred for ConfigurationUtils.getMetadataFiles():" + e.getMessage()); //$NON-NLS-1$
			    	log.debug("exception detail:", e); //$NON-NLS-1$
				}
	        }
        }
        return fullPaths;
	}

	/** Load the cmplst.txt properties file.
	 * @return the contents of the file, or null if the file could not be read
	 */
	public static Properties getCmpLstProperties() {
		// Only a successful read is cached. A missing file is looked for again on the next call.
		if (cmpLstProperties == null) {
			// When resolvePath returns "", the File does not exist, so nothing is loaded and null
			// is returned.
			String absPath = resolvePath(CMPLST_TXT);
			File installProp = new File(absPath);
            if (installProp.exists()) {
                try (FileInputStream fis = new FileInputStream(installProp)) {
                    Properties props = new Properties();
                    props.load(fis);
                    cmpLstProperties = props;
                } catch (IOException e) {
                    log.error("exception reading cmplst from " + absPath, e);
                }
            }

		}
		
		return cmpLstProperties;
	}

	/**
	 * Checks whether the component is available on this node or not.
	 *
	 * @param compName
	 * @return True if available, otherwise False.
	 */
	public static boolean isComponentInstalled(String compName) {

		if (compName == null || compName.length() == 0) {
			return false;
		}

		// For example, "CM" looks up the key "CM_version". An empty value counts as not installed.
		String cmpEntry = compName + "_version";

		if (getCmpLstProperties() != null) {
			// found cmplst.txt, get its version key
			String ver = (String) cmpLstProperties.get(cmpEntry);
			return (ver != null && ver.length() > 0);
		}

		return false;
	}

	/**
	 * Checks whether the CM service is available. CM service is disabled if either the CM component is
	 * not installed or the CM component is installed but disabled by the system property com.norbevia.cm.service.disabled.
     * CM component is considered installed if its version is configured in cmplst.txt
	 * @return True if available, otherwise False.
	 */
	public static boolean isCMEnabled() {
		// Computed once, so later changes to the system property or to cmplst.txt take effect only
		// after a reset.
		if (CMServiceEnabled == null) {
			// Boolean.getBoolean is true only when the system property equals "true", ignoring
			// case.
			CMServiceEnabled = isComponentInstalled(COMPNAME_CM) && !Boolean.getBoolean("com.norbevia.cm.service.disabled");
			log.debug("isCMEnabled() - init set CMServiceEnabled. com.norbevia.cm.service.disabled = '{}', CMServiceEnabled = '{}'", Boolean.getBoolean("com.norbevia.cm.service.disabled"), CMServiceEnabled);
		}
		
		return CMServiceEnabled;
	}

	/**
	 * for test use only. Can be called by test at any time to set a fake cmpLstProperties. 
	 * 
	 * @param list
	 */
	public static void setCmpLstPropertiesForTest(Properties list) {
		cmpLstProperties = list;
	}

	
	public static String getLocalNodeId() {
		// Has the form "host#installRoot". A null root is concatenated as the text "null".
		String name = getLocalHostName() + NODE_ID_SEPARATOR + getInstallRoot();

		// URL-safe Base64 keeps "/" and "+" out of the ID. The bytes come from the platform
		// default charset.
		return Base64.getUrlEncoder().encodeToString(name.getBytes());
	}
	
	/**
	 * Get file pointing to repository folder (full path here).
	 * 
	 * @return File pointing to repository root.
	 */
	public static File getRepositoryRoot()
	{
		String path = resolvePath(REPOSITORY_PATH);
		log.debug("Repository root= {}", path);
		return new File(path);
	}
	
	// for test use only
	public static void setCogRootLinkUrlForTest(URL cogRootURL){
		ConfigurationUtils.cogRootURL = cogRootURL;
	}
	
	/**
	 * Checks whether the DLS component is available on this node or not.
	 * 
	 * @return True if available, otherwise False.
	 */
	public static boolean isDLSInstalled() {
		return isComponentInstalled(COMPNAME_DLS);
	}
	
	public static void addCloudConfigEntry(String keyname, String keyvalue){
		cloudConfigEntries.put(keyname, keyvalue);
	}
	
	/**
	 * Gets the port of the external dispatcher
	 * 
	 * @return Port of the external dispatcher
	 */
	public static int getFlipperPort() {
		String port = System.getenv(ENVVAR_FLIPPER_PORT);
		
		// Precedence is FLIPPER_PORT, then the externalDispatcherPort cloud entry, then 4300.
		if (StringUtils.isBlank(port)) {
			port = cloudConfigEntries.get(EXTERNAL_DISP_PORT);
			if (StringUtils.isBlank(port)) {
				return FLIPPER_DEFAULT_PORT;
			}
		}
		
		// A non-numeric value throws NumberFormatException.
		return Integer.parseInt(port);
	}
	
	/**
	 * Gets the host of the external dispatcher
	 * 
	 * @return Host of the external dispatcher
	 */
	public static String getFlipperhost() {
		String host = System.getenv(ENVVAR_FLIPPER_HOST);
		log.debug("host value from env var: {}", host);
		// The config property defaults to "localhost" when it is not set.
		if (StringUtils.isBlank(host)){
			host = ConfigurationPropertyFactory.getInstance().getStringProperty(CNFG_FLIPPER_MEMBER_HOST, 
					                                                            HOST_LOCALHOST).get();	
			log.debug("flipper host from config parameter, {} is: {}", CNFG_FLIPPER_MEMBER_HOST, host);
		}
		
		return host;
	}

    /**
     * Gets the URL scheme (http or https) of the external dispatcher
     * 
     * @return URL scheme (http or https) of the external dispatcher
     */
    public static String getFlipperScheme() {
    		// Default is https.
			String scheme = cloudConfigEntries.get(EXTERNAL_DISP_SCHEME);
			// A blank or absent cloud entry means https. Any other value is returned as given,
			// without checking it.
			if (StringUtils.isBlank(scheme)) {
				return SCHEME_HTTPS;
			}
			
    		return scheme;
    }

	/**
     * Checks whether configuration is running in cloud. 
	 * Setting from environment variable RUNNING_ON_CLOUD
	 * 
	 * @return True if configuration is running in cloud, otherwise False 
	 */
	public static boolean runningOnCloud(){
		String cloud = System.getenv(ENVVAR_RUNNING_ON_CLOUD);

		// True only for "true", ignoring case. An unset variable gives false.
		return Boolean.parseBoolean(cloud);
	}

	/**
     * Checks whether configuration is running with p2pd 
	 * Setting from environment variable RUNNING_WITH_P2PD
	 * 
	 * @return True if configuration is running with p2pd, otherwise False 
	 */
	public static boolean runningWithP2PD(){
		String withP2pd = System.getenv(ENVVAR_RUNNING_WITH_P2PD);

		return Boolean.parseBoolean(withP2pd);
	}

        /** 
         * Gets the BI endpoint from env variable BI_ENDPOINT.
         * This is used only in cloud
         *
         * @return the BI endpoint
         */
        public static String getBIEndpoint() {
                return System.getenv(ENVVAR_BI_ENDPOINT);
        }

	/**
     * Checks whether dynamic namespace is enabled or not.
     * 
	 * @return True if enabled, otherwise False
	 */
	public static boolean isDynamicNamespaceEnabled(){
		boolean enabled = true;
		if (Boolean.getBoolean("com.ibm.bi.config.dynamicNamespaceDisabled")) {
			enabled = false;
		}
		
		return enabled;
	}

	/**
     * Build the "/me" rest url to query information user uuid, role etc.
     * The url doend't include the base url scheme://host:port.
     * 
	 * @return the rest url
	 */
	public static String buildMeURL(){
		// The result is cached on first use, so later changes to RUNNING_ON_CLOUD or BI_ENDPOINT
		// are not seen.
		if (meRestUrl != null) {
			return meRestUrl;
		}
		
		String biurl = "/bi";
			
		if(runningOnCloud()){
			// An unset BI_ENDPOINT makes the prefix the text "null". Off cloud the result is
			// "/bi/v1/me".
			biurl = getBIEndpoint();
		}
		
		meRestUrl = biurl + ME;
		log.debug("The url to query admin role is: " + meRestUrl);
		
		return meRestUrl;
	}

	/**
	 * Gets the localized value of the specified string.
	 * 
	 * @return localized string value.
	 */
	public static String getLocalizedValue(String id, String localeID) {
		return ConfigurationResource.getMessage(id, localeID);
	}
	
	/**
	 * Put the configuration key in a file (to delete it later).
	 * @param configKeyName: the configuration key to delete
	 */
	public static void markToDelete(String configKeyName) {
		
		log.debug("in ConfigurationUtils.markToDelete()");
		String toDeleteFile = resolvePath(CONFIG_TODELETE_FILE);
			
		File file = new File(toDeleteFile);
	
		FileOutputStream os = null;
		
		if (!file.exists())
		{
			log.debug("file {} doesn't exist, creating...", toDeleteFile);
			try {
				// Needs the parent directory to exist already. On failure nothing is written.
				file.createNewFile();
			} catch (IOException e) {
				log.error("Failed to create file: {} due to exception, {}", toDeleteFile, e.getMessage());
				return;
			}
		}
		try {
			log.debug("writing key to delete to the file");
			// Opened without append, so the file holds only the most recent key, written with no
			// line separator.
			os = new FileOutputStream(file);
			os.write(configKeyName.getBytes());
			os.flush();
			
		} catch (IOException e) {
			log.error("Failed to write to file: {} due to exception, {} ", toDeleteFile, e.getMessage());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * Get the base url "scheme://host:port" from a URL; a URL without a port gets its scheme's default port
	 *
	 * @param urlstr: the whole url
	 */
	public static URL getHostPortFromURL(String urlstr) {

		try {
			URL url = new URL(urlstr);

			String hoststr = url.getHost();
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			String protocol = url.getProtocol();

			if (StringUtils.isEmpty(hoststr) || port <= 0 || StringUtils.isEmpty(protocol))
			{
				log.error("getHostPortFromURL() - the url '" + urlstr+ "' is not a valid base url.");
				return null;
			}

			return new URL(protocol + "://" + hoststr + ":" + port);

		} catch (MalformedURLException e)
		{
			log.error("getHostPortFromURL() - MalformedURLException when get baseurl from '" + urlstr + "'. - " + e);
			return null;
		}
	}
	
	public static String getCloudConfigString(String key) {
		return cloudConfigEntries.get(key);
	}
	
	//for testing only
	public static void ResetCMServiceEnabledForTest() {
		CMServiceEnabled = null;
	}
	
	//for testing only
	public static void setCMServiceEnabledForTest(boolean isEnabled) {
		CMServiceEnabled = new Boolean(isEnabled);
	}
}
