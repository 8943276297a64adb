package com.ibm.bi.search.util;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicStringProperty;

import java.lang.invoke.MethodHandles;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A config property which can be set through an external API and optionally has a system property and default value.
 *
 * Values are obtained in this order:
 *
 * 1. External value, if set
 * 2. System property (-Dname=value), if set
 * 3. Default value, if not set from an external source or if external value == default value
 *
 */
public class ConfigStringProperty {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final DynamicStringProperty property;

    private final String propertyName;
    private final String defaultValue;

    /** The system property value, if any */
    private final String sysPropValue;

    /** The last value set from an external source, if any */
    private String currentValue;

    /** Callback function invoked when the value changes */
    private Runnable propertyCallback = this::savePropertyValue;

    /**
     * Creates a property with the specified name and default value.
     *
     * @param propertyName The name of the property
     * @param defaultValue The default value of the property
     */
    public ConfigStringProperty(String propertyName, String defaultValue) {
        this(propertyName, defaultValue, ConfigurationPropertyFactory.getInstance());
    }

    /**
     * Creates a property with the specified name, default value and source factory.
     * This method is exposed for unit testing.
     *
     * @param propertyName The name of the property
     * @param defaultValue The default value of the property
     * @param factory The config factory to use as a source of properties
     */
    protected ConfigStringProperty(String propertyName, String defaultValue, ConfigurationPropertyFactory factory) {
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
        // Read once; later changes to the system property are not seen.
        this.sysPropValue = System.getProperty(propertyName);
        // The system property, when set, becomes the dynamic default, so with no external value
        // property.get() returns it.
        this.property = factory.getStringProperty(propertyName, getActualDefaultValue());
        this.property.addCallback(propertyCallback);
        // Loads the starting value here; the callback covers later changes.
        savePropertyValue();
    }

    /*
     * Determines the actual default value to use when retrieving the underlying dynamic property.
     *
     * Uses the system parameter value as the default value
     * for the property when it exists.
     */
    private String getActualDefaultValue() {
        return (sysPropValue != null) ? sysPropValue : defaultValue;
    }

    private void savePropertyValue() {
        setValue(property.get());
    }

    /**
     * @return Current value of the property
     */
    public String getValue() {
        if (shouldUseSystemProperty()) {
            return sysPropValue;
        }
        return currentValue;
    }

    /*
     * Determines if the system property value should be used.
     * If the current value is not the same as the default value then
     * return false because the value passed in from an external source takes
     * precedence over the system property value.
     */
    private boolean shouldUseSystemProperty() {
        // The system property wins only while the current value equals the declared default.
        // Example: default "a", system "b": external "a" gives "b", external "c" gives "c".
        return (sysPropValue != null) && StringUtils.equals(currentValue, defaultValue);
    }

    /**
     * Sets a new value for the property.
     * @param newValue The new value
     */
    public void setValue(String newValue) {
        // Values set directly pass through the same precedence rule. The log shows the effective
        // value.
        this.currentValue = newValue;
        LOG.debug("Config property [{}] changed to [{}]", propertyName, getValue());
    }
}
