/*
 * Supplies the properties for one configuration path, fetched through a FlipperRestInterface. Each
 * poll fetches the configuration. On the first poll, or when the interface reports a change for
 * the path, every key and its value are copied into a full poll result; otherwise the result
 * carries no properties. Construction registers the source with
 * ConfigurationPropertyFactory.whenReady, and its accept callback does nothing.
 */
package com.ibm.bi.config.external;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.config.external.flipper.FlipperRestInterface;
import com.netflix.config.PollResult;
import com.netflix.config.PolledConfigurationSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read configuration from Flipper
 */
public class FlipperConfigurationSource implements PolledConfigurationSource, Consumer<ConfigurationPropertyFactory>{

	private static final Logger LOG = LoggerFactory.getLogger(FlipperConfigurationSource.class);

	private String path;
	private FlipperRestInterface flipperRest;

	/** ctor
	 * @param path - Path of the configuration.
	 * @param flipperRest - REST connection to Flipper
	 */
	public FlipperConfigurationSource(String path, FlipperRestInterface flipperRest) {
		this.path = path;
		this.flipperRest = flipperRest;
		ConfigurationPropertyFactory.whenReady(this);
	}

	@Override
	public PollResult poll(boolean initial, Object checkPoint) throws Exception {
		PropertiesConfiguration configuration = flipperRest.getConfiguration(path);
		// A null configuration yields no properties, even on the initial poll.
		if (configuration != null && (initial || flipperRest.configurationChanged(path))) {
			return load(configuration);
		}
		return PollResult.createFull(null);
	}

	private PollResult load(PropertiesConfiguration configuration) {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = configuration.getKeys();
		while (keys.hasNext()){
			String key = keys.next();
			// getProperty returns the stored value unchanged, so a key that has several values
			// keeps them together.
			map.put(key, configuration.getProperty(key));
		}
		LOG.debug("Updated configuration file {} loaded from flipper", path);
		return PollResult.createFull(map);
	}

	@Override
	public void accept(ConfigurationPropertyFactory t) {
		//ConfigurationPropertyFactory has been initialized
	}

}
