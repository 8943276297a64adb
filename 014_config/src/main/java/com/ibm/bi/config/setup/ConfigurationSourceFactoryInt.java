/*
 * Declares how setup code obtains its configuration: the locale and startup configurations, a
 * metadata path and the dispatcher properties URL.
 */
package com.ibm.bi.config.setup;

import java.net.URL;

import org.apache.commons.configuration.ConfigurationException;

public interface ConfigurationSourceFactoryInt {
    public CogLocaleConfiguration getCogLocaleConfiguration() throws ConfigurationException;
    
    public CogstartupConfiguration getCogstartupConfiguration() throws ConfigurationException;
    
    String getMetadataPath();
    
    public URL getDispatcherPropertiesFilename();
}
