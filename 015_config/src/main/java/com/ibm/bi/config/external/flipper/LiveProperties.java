package com.ibm.bi.config.external.flipper;

import com.ibm.bi.config.util.PropertiesConfigurationFactory;
import com.netflix.config.ConcurrentCompositeConfiguration;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * This is the interface to layers provided by flipper.
 *
 * A partial definition of flipper behavior:
 *
 * Settings at any path can be tagged with any integers.
 *
 * When request paths are requested from flipper, all the settings attached that match the input path will be merged in
 * order from 0->Integer.MAX_VALUE such that 0 is absolute precedence and highest is absolute powerlessness.
 *
 * Terminology:
 *
 * context         - the non-path part of the request.
 * path            - a resource(s) name.
 * property        - a top level key in a configuration file (foo.bar.gak) in foo.properties
 * layer (aka tag) - an integer that exists in some form to differentiate different settings.
 * configuration   - a set of key/value pairs defined by whatever properties are needed.
 */
public class LiveProperties {

	private FlipperRestInterface flipperRest;

	public LiveProperties(FlipperRestInterface flipperRest) {
		this.flipperRest = flipperRest;
	}
	
	/**
	 * Builds a merged view over the given number of layers of a path
	 * 
	 * @param path
	 * @param layers
	 * @return Configuration results
	 */
	public ConfigHolder getMergedView(String path, int layers) {
		// Layer i is read from path + "/configuration" + i + ".properties". For example, path "a"
		// and layer 2 gives "a/configuration2.properties".
		ConcurrentCompositeConfiguration ccc = null;
		
		// A single layer skips the composite and wraps the plain configuration, so close only
		// clears that configuration.
		if(layers == 1) {
			AbstractConfiguration ppc = getConfigurationForPath(path, 0);
			if (ppc == null) {
				ppc = PropertiesConfigurationFactory.make();
			}
			return new ConfigHolder(ppc);
		}
		
		// create a composite object
		ccc = new ConcurrentCompositeConfiguration();
		
		// Layers are added in ascending order, so layer 0 takes precedence, matching the order
		// described above. Missing layers become empty configurations, so the composite always
		// holds exactly "layers" children. For zero or negative layers it holds none.
		for (int i = 0; i < layers; ++i)
		{
			PropertiesConfiguration a = getConfigurationForPath(path, i);

			// make sure we don't return null configuration object
			if(a == null) {
				a = PropertiesConfigurationFactory.make();
			}
			ccc.addConfiguration(a);
		}
		return new ConfigHolder(ccc);
	}

	PropertiesConfiguration getConfigurationForPath(String path, int layer) {
		return flipperRest.getConfiguration(buildFullPath(path, layer));
	}

	private String buildFullPath(String path, int layer) {
		return path + "/configuration" + layer + ".properties";
	}

	/**
	 * Get the setting at a single layer.  Is a "shallow" view that does show the
	 * depth of configuration that flipper holds
	 * 
	 * @param key
	 * @param layer
	 * @return the config values for the layer
	 */
	public PropertiesConfiguration getView(String key, int layer) {
		return getConfigurationForPath(key, layer);
	}

	/**
	 * Update the configuration for a layer for a path.  Does not affect any other layers.
	 * 
	 * @param settings
	 * @param path
	 * @param layer
	 */
	public void update(Configuration settings, String path, int layer) throws Exception 
	{
		String fullPath = buildFullPath(path, layer);
		
		updateStore(settings, fullPath);
	}
	
	public void updateStore(Configuration settings, String fullPath) throws Exception
	{
		// Keys in settings overwrite stored ones and other stored keys are kept. A missing file
		// starts empty.
		PropertiesConfiguration current = flipperRest.getConfiguration(fullPath);
		if (current == null) // new
		{
			current = PropertiesConfigurationFactory.make();
		}
		current.copy(settings); 
		
		flipperRest.store(fullPath, current);
	}
	
	/**
	 * Replace whatever configuration has been stored with whatever is passed.
	 * 
	 * @param settings
	 * @param path
	 * @param layer
	 * @throws Exception
	 */
	public void replace(Configuration settings, String path, int layer) throws Exception 
	{		
		String fullPath = buildFullPath(path, layer);

		// The new configuration starts empty, so stored keys absent from settings are dropped.
		PropertiesConfiguration newSettings = PropertiesConfigurationFactory.make();
		newSettings.copy(settings);
		
		flipperRest.store(fullPath, newSettings);
	}
	
	public void deletekey(String path, String key, int layer) throws Exception 
	{		
		String fullPath = buildFullPath(path, layer);

		// When the file is missing or unreadable there is nothing to remove, so no store is
		// issued.
		PropertiesConfiguration current = flipperRest.getConfiguration(fullPath);
		if (current == null) // new
		{
			return;
		}
		
		current.clearProperty(key);

		flipperRest.store(fullPath, current);
		
	}
}
