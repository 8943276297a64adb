package com.ibm.bi.config;

import com.ibm.bi.config.setup.ArchaiusSetup;
import com.ibm.bi.config.setup.CogLocaleConfiguration;
import com.ibm.bi.config.setup.CogstartupConfiguration;
import com.ibm.bi.config.setup.PredefinedConfiguration;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.config.util.PropertiesConfigurationFactory;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Collects the global settings from the cogstartup and coglocale configuration of this node.
 */
public class CogStartupTransfer {

    /**
     * Skips null entries and configurations with no global settings. Duplicate keys across
     * configurations are kept, so such a key is looked up and set more than once.
     */
    private static final Logger log = LoggerFactory.getLogger(CogStartupTransfer.class);

    private static String CONFIG_APACHEDSPORT = "Configuration.ApacheDSPort";
    private static String CONFIG_LEGACYLAUNCHABLE = "Configuration.LegacyLaunchable";

    private ArrayList<String> predefinedGlobalSettings;
    private  ArchaiusSetup archaiusSetup;
    private PropertiesConfiguration installDataProperties;

	public CogStartupTransfer(ArchaiusSetup archaiusSetup) {
        this.archaiusSetup = archaiusSetup;
        initialize();
    }

    protected void initialize() {
        installDataProperties = null;
        // The key list is fixed here. Later changes to the predefined configuration are not seen
        // unless initialize runs again.
        predefinedGlobalSettings = getPredGlobalSettings(archaiusSetup.getPredefinedConfiguration());
    }

    /**
     * get global settings from all the predefined configuration
     */
    private  ArrayList<String> getPredGlobalSettings(ArrayList<PredefinedConfiguration> predConfigList) {
        ArrayList<String> globalSettings = new ArrayList<String>();
        if (predConfigList != null) {
            for (PredefinedConfiguration predConfig : predConfigList) {

                if (predConfig != null &&  predConfig.getGlobalSettings().size() > 0) {
                    globalSettings.addAll(predConfig.getGlobalSettings());
                }
            }
        }
        return globalSettings;
    }

    /**
     * extract global settings from cogstartup and coglocale configuration
     * We store global settings in Properties Configuration
     * @return Properties Configuration that holds all the global configuration data, or null if CM is not enabled or the settings can't be read
     */
	public PropertiesConfiguration scrapeGlobalSettings() {
	  // Null means CM is disabled or a configuration could not be read, which callers can tell
	  // apart from an empty result.
	  if( ConfigurationUtils.isCMEnabled() ) {
		  try {
			  CogstartupConfiguration cogstartupConfig = archaiusSetup.getCogStartupConfig();
			  CogLocaleConfiguration coglocaleConfig = archaiusSetup.getCogLocaleConfig();
			  return extractGlobalSettings(cogstartupConfig, coglocaleConfig);
		  }catch (ConfigurationException e){
			 log.warn("Unable to scrape global settings. " + e.getMessage());
			 log.debug("exception details:", e);
			 return null;
		  }
	   } else {
		   return null;
	   }
	}

	private PropertiesConfiguration extractGlobalSettings(CogstartupConfiguration cogstartupConfig, CogLocaleConfiguration coglocaleConfig){
		log.debug("start extracting global settings");
		PropertiesConfiguration settings = PropertiesConfigurationFactory.make();

		if (coglocaleConfig != null) {
			// This has its own null check, so locale processing still runs when the cogstartup
			// configuration is missing.
			coglocaleConfig.processGlobalLocaleSettings(predefinedGlobalSettings);
		}

		// Both are required because keys missing from cogstartup fall back to coglocale. If either
		// is null no keys are copied, but install data is still applied below.
		if (cogstartupConfig != null && coglocaleConfig != null) {
			for (String key : predefinedGlobalSettings) {
				// Cogstartup takes precedence over coglocale. The String cast throws if a stored
				// value is of another type, and that is not caught here.
				String value = (String) cogstartupConfig.getProperty(key);
				if (value != null) {
					String nosenskey = archaiusSetup.getNonSensitiveFullKeyname(key);
					if(!nosenskey.equals(key)) {
						//this is a sensitive property, so also store the value of its non-sensitive key
						String nosensvalue = (String)cogstartupConfig.getProperty(nosenskey);
						settings.setProperty(nosenskey, nosensvalue);
					 }
				} else {
					// get value from coglocale
					value = (String) coglocaleConfig.getProperty(key);
				}
				// A key with no value in either source is removed rather than stored as null.
				if (value == null) {
					settings.clearProperty(key);
				} else {
					settings.setProperty(key, value);
				}
			}
		} else {
			log.error("The cogstartup or coglocale configuration is null. Unable to grab global settings.");
		}
		
		// A failure here is logged and swallowed, and the settings gathered so far are still
		// returned.
		try {
			setGlobalSettingsFromInstallDataProp(settings);
		} catch (Exception e) {
			log.warn("Unable to get global configuration from installData.properties file. " + e.getMessage());
			log.debug("exception details:", e);
		}

		log.debug("finished extracting global settings");
		return settings;
	}
 	
	private void setGlobalSettingsFromInstallDataProp(PropertiesConfiguration settings) throws Exception {
		PropertiesConfiguration installDataProp = getInstallDataProp();
		if (installDataProp != null) {
			int apacheDSPort = 0;
			if (installDataProp.containsKey(CONFIG_APACHEDSPORT)) {
				// getInt throws on a non-integer value, which also skips LegacyLaunchable below.
				apacheDSPort = installDataProp.getInt(CONFIG_APACHEDSPORT);
			}
			// A missing, zero or negative port leaves the port unset.
			if (apacheDSPort > 0) {
				log.info("setting {} to {}", CONFIG_APACHEDSPORT, apacheDSPort);
				settings.setProperty(CONFIG_APACHEDSPORT, apacheDSPort);
			}
			
			if (installDataProp.containsKey(CONFIG_LEGACYLAUNCHABLE)) {
				String legacyLaunchable = installDataProp.getString(CONFIG_LEGACYLAUNCHABLE);
				log.info("setting {} to {}", CONFIG_LEGACYLAUNCHABLE, legacyLaunchable);
				settings.setProperty(CONFIG_LEGACYLAUNCHABLE, legacyLaunchable);
			}
		}
	}
	/**
	 * Returns null when the file does not exist. The field is assigned only after load succeeds,
	 * so if load throws, a later call reads the file again.
	 */
	public PropertiesConfiguration getInstallDataProp() throws Exception {
		if (installDataProperties != null)
			return installDataProperties;

		//only cached once the file exists, so a later call can still pick it up
		String absPath = ConfigurationUtils.resolvePath("configuration/installData.properties");
		File installProp = new File(absPath);
		if(installProp.exists()){
			PropertiesConfiguration loadedProp = PropertiesConfigurationFactory.make();
			loadedProp.load(installProp);
			installDataProperties = loadedProp;
			return installDataProperties;
		}
		return installDataProperties;
	}	
}
