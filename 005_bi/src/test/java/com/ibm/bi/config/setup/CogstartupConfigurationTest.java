/*
 * Builds the startup configuration from a cogstartup.xml written into a temporary install
 * directory, and checks the keys it yields, that a missing file fails, and when ArchaiusSetup
 * reports its sources ready. Each test points install.dir at the temporary directory and resets
 * the cached install root before and after, so ConfigurationUtils paths resolve there and no other
 * test sees them.
 */
package com.ibm.bi.config.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.config.external.FixedDelayPollingSchedulerOnYourExecutor;
import com.ibm.bi.config.external.PropertiesReader;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.netflix.config.ConcurrentMapConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The startup configuration as the configuration layers read it: cogstartup.xml parameters become
 * dotted keys, and the configuration is ready once the two bottom global layers have content.
 */
class CogstartupConfigurationTest
{
	/**
	 * The document holds a plain parameter with a URL value, a disabled parameter, a group
	 * parameter with a nested one, and an instances list whose instance carries a folder-path
	 * value and a system-password value, one case for each assertion below.
	 */
	private static final String COGSTARTUP = "<crn:parameters xmlns:crn=\"urn:t\" xmlns:xsi=\"urn:x\">"
			+ "<crn:parameter name=\"externalDispatcher\"><crn:value>http://localhost:9300/p2pd/servlet/dispatch</crn:value></crn:parameter>"
			+ "<crn:parameter name=\"old\" disabled=\"true\"><crn:value>gone</crn:value></crn:parameter>"
			+ "<crn:parameter name=\"CFS\"><crn:value>"
			+ "<crn:parameter name=\"configGroupMemberSyncPort\"><crn:value>9302</crn:value></crn:parameter>"
			+ "</crn:value></crn:parameter>"
			+ "<crn:parameter name=\"CRYPTO\"><crn:value>"
			+ "<crn:instances name=\"cryptoProvider\"><crn:instance name=\"Norbevia\">"
			+ "<crn:parameter name=\"certificateLocation\"><crn:value xsi:type=\"cfg:folderPath\">../configuration/certs</crn:value></crn:parameter>"
			+ "<crn:parameter name=\"keystoreFilePassword\"><crn:value xsi:type=\"cfg:systemPassword\">secret</crn:value></crn:parameter>"
			+ "</crn:instance></crn:instances>"
			+ "</crn:value></crn:parameter>"
			+ "</crn:parameters>";

	@TempDir
	Path install;

	private ScheduledExecutorService executor;

	@BeforeEach
	void useInstallDir() throws IOException
	{
		System.setProperty("install.dir", install.toString());
		ConfigurationUtils.resetInstallRootForTest();
		// The CM service is switched off for the test and restored in reset.
		ConfigurationUtils.setCMServiceEnabledForTest(false);
		Files.createDirectories(install.resolve("configuration"));
		Files.write(install.resolve("configuration/cogstartup.xml"), COGSTARTUP.getBytes(StandardCharsets.UTF_8));
		// A polling executor shared by the readers of one test and shut down after it.
		executor = FixedDelayPollingSchedulerOnYourExecutor.makePollingExecutorService("test-poller");
	}

	@AfterEach
	void reset()
	{
		executor.shutdownNow();
		System.clearProperty("install.dir");
		ConfigurationUtils.resetInstallRootForTest();
		ConfigurationUtils.ResetCMServiceEnabledForTest();
	}

	@Test
	void parametersAndInstancesBecomeDottedKeys() throws ConfigurationException
	{
		CogstartupConfiguration config = new ConfigurationSourceFactory().getCogstartupConfiguration();
		// the copy that joins the composite configuration holds the same keys
		ConcurrentMapConfiguration layer = new ConcurrentMapConfiguration(config);

		assertEquals("9302", layer.getString("CFS.configGroupMemberSyncPort"));
		// The host and port of the externalDispatcher URL become two keys of their own, the port
		// readable as an int.
		assertEquals("localhost", layer.getString("externalDispatcherHost"));
		assertEquals(9300, layer.getInt("externalDispatcherPort"));
		// relative folder paths are resolved against <install>/bin
		assertEquals(ConfigurationUtils.normalizePath(install.resolve("configuration/certs").toString()),
				layer.getString("CRYPTO.cryptoProvider.Norbevia.certificateLocation"));
		// The password value is read back unchanged, while the sensitive entries map its parameter
		// name to the name with a _NOSENSDATA suffix.
		assertEquals("secret", layer.getString("CRYPTO.cryptoProvider.Norbevia.keystoreFilePassword"));
		assertEquals("keystoreFilePassword_NOSENSDATA", config.getSensitiveConfigEntries().get("keystoreFilePassword"));
		// A disabled parameter yields no key, and a group parameter yields keys only for its
		// children, none of its own.
		assertNull(layer.getString("old"));
		assertFalse(layer.containsKey("CFS"));
	}

	@Test
	void missingFileFailsWithConfigurationException()
	{
		// Only the constructor runs in the lambda, so it reads the file at once and a path to no
		// file throws here.
		assertThrows(ConfigurationException.class,
				() -> new CogstartupConfiguration(install.resolve("configuration/none.xml").toString()));
	}

	@Test
	void readyOnlyWhenTheTwoBottomGlobalLayersHaveContent() throws IOException, ConfigurationException
	{
		Path global = install.resolve("configuration/data/flipper/config/global");
		Files.createDirectories(global);
		Files.write(global.resolve("configuration3.properties"), "a=1\n".getBytes(StandardCharsets.UTF_8));
		// With only layer 3 written the setup is not ready; layer 2 must have content too.
		assertFalse(initializedSetup().configSourcesReady());

		Files.write(global.resolve("configuration2.properties"), "b=2\n".getBytes(StandardCharsets.UTF_8));
		// A new reader and setup are built, so they see the file written after the first check.
		ArchaiusSetup setup = initializedSetup();
		assertTrue(setup.configSourcesReady());
		assertEquals("9302", setup.getCogStartupConfig().getString("CFS.configGroupMemberSyncPort"));
	}

	private ArchaiusSetup initializedSetup()
	{
		// The layer files are written under the install directory, so the test relies on the
		// repository root from ConfigurationUtils resolving inside it for the reader to find them.
		PropertiesReader reader = new PropertiesReader(ConfigurationUtils.getRepositoryRoot(), executor);
		ArchaiusSetup setup = new ArchaiusSetup(new ConfigurationSourceFactory(), reader, executor);
		setup.initialize();
		return setup;
	}
}
