/*
 * Checks that ConfigurationPropertyFactory.whenReady hands the factory to each registered consumer
 * once the setup reports its sources ready, even when a consumer registered before it throws.
 */
package com.ibm.bi.config;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.bi.config.setup.ArchaiusSetup;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Consumers that wait for the configuration are given it once its sources are ready. */
class ConfigurationPropertyFactoryTest
{
	@AfterEach
	void reset()
	{
		// Clears the static instance the test set, so later tests do not get this factory from it.
		ConfigurationPropertyFactory.setInstance(null);
	}

	@Test
	void everyWaitingConsumerIsGivenTheConfigurationEvenIfAnEarlierOneFails() throws Exception
	{
		AtomicBoolean sourcesReady = new AtomicBoolean();
		ConfigurationPropertyFactory factory = new ConfigurationPropertyFactory(new ArchaiusSetup(null, null, null) {
			@Override
			public boolean configSourcesReady()
			{
				return sourcesReady.get();
			}
		});
		ConfigurationPropertyFactory.setInstance(factory);
		factory.initialize();

		CompletableFuture<ConfigurationPropertyFactory> given = new CompletableFuture<>();
		ConfigurationPropertyFactory.whenReady(c -> {
			throw new IllegalStateException("consumer fails");
		});
		ConfigurationPropertyFactory.whenReady(given::complete);
		// The flag turns true only after both consumers are registered, so both are waiting; the
		// ten-second wait on the future leaves time for the hand-off after the flip.
		sourcesReady.set(true);

		assertSame(factory, given.get(10, TimeUnit.SECONDS));
	}
}
