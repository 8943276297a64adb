/*
 * Supplies the setup code's configuration sources by resolving fixed paths relative to the install
 * location through ConfigurationUtils. It builds the locale and startup configurations from their
 * XML files, turns the dispatcher properties path into a file URL, and reports the install root as
 * the metadata path.
 */
package com.ibm.bi.config.setup;

import com.ibm.bi.config.util.ConfigurationUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationSourceFactory implements ConfigurationSourceFactoryInt {
    
    private static final Logger log = LoggerFactory.getLogger(ConfigurationSourceFactory.class);
    
    private static final String DISPATCHER_PROPERTIES = "configuration/dispatcher.properties";
    
    @Override
    public CogLocaleConfiguration getCogLocaleConfiguration() throws ConfigurationException {

        return new CogLocaleConfiguration(
                ConfigurationUtils.resolvePath("configuration/coglocale.xml"));
    }

    @Override
    public CogstartupConfiguration getCogstartupConfiguration() throws ConfigurationException {

        // Any ConfigurationException raised while the startup XML is loaded passes straight to the
        // caller.
        return new CogstartupConfiguration(
                ConfigurationUtils.resolvePath("configuration/cogstartup.xml"));
    }

    @Override
    public URL getDispatcherPropertiesFilename() {
        try {
            // The resolved path becomes a File, then a URI, then a URL, so the result is always a
            // file: URL.
            URL url = new File(ConfigurationUtils
                    .resolvePath(DISPATCHER_PROPERTIES)).toURI()
                    .toURL();
            log.debug("getDispatcherPropertiesFilename url " + url);
            return url;
        } catch (MalformedURLException e) {
            log.error("unexpected error creating dispatcher.properties URL", e);
        }
        return null;
    }

    @Override
    public String getMetadataPath() {

        return ConfigurationUtils.getInstallRoot();
    }

}
