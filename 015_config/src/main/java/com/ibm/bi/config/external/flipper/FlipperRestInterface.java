package com.ibm.bi.config.external.flipper;

import java.util.Collection;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * A REST interface to access configuration data serve by flipper/zuul
 */
public interface FlipperRestInterface {

	/**
	 * Retrieve a configuration
	 * 
	 * @return resource can be null
	 */
	PropertiesConfiguration getConfiguration(String contextPath);

	/**
	 * @param contextPath A subpath name
	 * @return true if the configuration at contextPath changed on its last load.
	 */
	boolean configurationChanged(String contextPath);



	/**
	 * Replace or add a new configuration file
	 *
	 * @param contextPath   configuration path we will write to
	 * @param configuration Data to write
	 * @throws Exception
	 */
	void store(String contextPath, PropertiesConfiguration configuration) throws Exception;

	/**
	 * @return a list of all the configuration paths flipper/zuul knows about.  This differs from git in that if no configuration files
	 *         exist under a repository, it still "exists" from flipper/zuul's perspective.
	 */
	Collection<String> listPaths() throws Exception;
	
	/**
	 * Delete a configuration file
	 * 
	 * @param contextPath
	 * @return The response code back from flipper/zuul
	 * @throws Exception
	 */
	int delete(String contextPath) throws Exception;

	/**
	 *  Checks to see if the REST API is up and running
	 */
	boolean testReady();

}
