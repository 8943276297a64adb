package com.ibm.bi.collaboration.config.dao;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.Closeable;

/**
 * CM Configuration Client interface.
 */
public interface CMConfigClient extends Closeable {

	/**
	 * Lists all configured providers visible to the caller, including their
	 * credential properties.
	 * 
	 * @param isTest
	 *            if true, temporary collaborationTest resources are listed.
	 *            Otherwise collaborationProvider resources are listed.
	 * @return
	 * @throws Exception
	 */
	public JsonArray getConfiguredProviders(boolean isTest) throws Exception;

	/**
	 * Returns detailed configuration for the specified provider.
	 * 
	 * @param id
	 *            Stable id of the provider
	 * @return
	 * @throws Exception
	 */
	public JsonObject getProviderConfiguration(String id) throws Exception;

	/**
	 * Creates a new provider
	 * 
	 * @param config
	 *            Provider configuration
	 * @param isTest
	 *            Temporary test configuration flag: if true the provider will
	 *            be created as temporary collaborationTest resource. Otherwise
	 *            collaborationProvider resource will be created.
	 * @return
	 * @throws Exception
	 */
	public JsonObject createProviderConfiguration(JsonObject config, boolean isTest) throws Exception;

	/**
	 * Replaces persistent provider's configuration (no test resources).
	 * 
	 * @param config
	 *            Provider configuration
	 * @return
	 * @throws Exception
	 */
	public JsonObject updateProviderConfiguration(String id, JsonObject config) throws Exception;

	/**
	 * Deletes the specified provider
	 * 
	 * @param id
	 *            Stable id of the provider
	 * @return
	 * @throws Exception
	 */
	public JsonObject deleteProviderConfiguration(String id) throws Exception;

}
