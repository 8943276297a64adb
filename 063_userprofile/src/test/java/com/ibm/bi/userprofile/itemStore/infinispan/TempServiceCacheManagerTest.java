/*
 * Checks TempServiceCacheManager with its file store in a JUnit temp directory. Instances created
 * and started separately hand out the same cache for a type, and new types are refused once a
 * limit is reached.
 */
package com.ibm.bi.userprofile.itemStore.infinispan;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.userprofile.exceptions.InvalidItemTypeException;
import com.netflix.config.ConfigurationManager;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The temp store's caches: one Infinispan cache manager per file store, a cache per type up to the type limit.
 */
class TempServiceCacheManagerTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void storeInTempDir() {
		ConfigurationPropertyFactory.getInstance();
		// This is set once for the whole class, before any manager is started, so every instance
		// uses the temp directory.
		ConfigurationManager.getConfigInstance().setProperty("temp", dir.toString());
	}

	@AfterEach
	void dropCaches() {
		// A fresh instance can reset the caches because instances share them, so each test starts
		// with no types.
		started().resetCaches();
	}

	private static TempServiceCacheManager started() {
		TempServiceCacheManager manager = new TempServiceCacheManager();
		manager.init();
		return manager;
	}

	@Test
	void instancesShareTheCacheManagerOfTheirStore() throws Exception {
		// the JAX-RS application and the servlet listener are two instances
		assertSame(started().getCache("shared"), started().getCache("shared"));
	}

	@Test
	void newTypesAreRefusedAtTheLimitAndEmptyTypesAlways() throws Exception {
		TempServiceCacheManager manager = started();
		assertThrows(InvalidItemTypeException.class, () -> {
			// The limit is below a hundred types, so some call in this loop must throw; a type
			// created before the limit stays available afterwards.
			for (int i = 0; i < 100; i++) {
				manager.getCache("type" + i);
			}
		});
		assertNotNull(manager.getCache("type0"));
		assertThrows(InvalidItemTypeException.class, () -> manager.getCache(""));
	}
}
