/*
 * Keeps a configuration behind a read-only view for callers and tears the underlying one down on
 * close. For a ConcurrentCompositeConfiguration, close first detaches the composite's private
 * event listener, obtained by reflection, from each child configuration, and then clears the raw
 * configuration. The protected no-argument constructor leaves both fields null.
 */
package com.ibm.bi.config.external.flipper;

import com.ibm.bi.config.external.ReadOnlyConfigurationWrapper;
import com.netflix.config.ConcurrentCompositeConfiguration;

import java.lang.reflect.Field;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigHolder implements AutoCloseable
{
	private static final Logger LOG = LoggerFactory.getLogger(ConfigHolder.class);

    private AbstractConfiguration rawConfig;
    private AbstractConfiguration readOnlyConfig;

    ConfigHolder(AbstractConfiguration rawConfig)
    {
    	this.rawConfig = rawConfig;
    	
    	// Callers of getConfig only ever see this wrapper; rawConfig stays private so only close
    	// can clear it.
    	readOnlyConfig = new ReadOnlyConfigurationWrapper(rawConfig);
    }

    protected ConfigHolder() {}

    public AbstractConfiguration getConfig() { return readOnlyConfig; }

    @Override
    public void close()
    {
    	if (rawConfig instanceof ConcurrentCompositeConfiguration)
    	{
    		ConcurrentCompositeConfiguration ccc = (ConcurrentCompositeConfiguration)rawConfig;
    		ConfigurationListener listener = configurationListenerOf(ccc);
    		for (AbstractConfiguration ac: ccc.getConfigurations())
    			ac.removeConfigurationListener(listener);
    	}

    	rawConfig.clear();
    }

	/**
	 * Get the privately held ConfigurationListener from ConcurrentCompositeConfiguration.
	 * 
	 * Fields accessed: eventPropagater
	 */
	static ConfigurationListener configurationListenerOf(ConcurrentCompositeConfiguration ccc)
	{
		try {
			Field field;
			// getDeclaredField looks only at the runtime class itself, so for a subclass of
			// ConcurrentCompositeConfiguration this throws NoSuchFieldException and the method
			// returns null.
			field = ccc.getClass().getDeclaredField("eventPropagater");
			field.setAccessible(true);
			return (ConfigurationListener) field.get(ccc);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			LOG.error("failed to access field eventPropagater of ConcurrentCompositeConfiguration by reflection.", e);
			return null;
		}
	}
}
