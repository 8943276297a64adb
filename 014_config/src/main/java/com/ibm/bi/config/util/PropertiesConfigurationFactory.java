/*
 * Builds empty PropertiesConfiguration objects through a single static factory method.
 */
package com.ibm.bi.config.util;

import org.apache.commons.configuration.PropertiesConfiguration;

public class PropertiesConfigurationFactory {

    private PropertiesConfigurationFactory() {

    }

    public static PropertiesConfiguration make() {
        PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration();
        // Without this, a value such as "a,b" would be split into a two-element list instead of
        // kept as one string.
        propertiesConfiguration.setDelimiterParsingDisabled(true);
        return propertiesConfiguration;
    }
}
