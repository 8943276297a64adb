package com.ibm.bi.cos.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hourly clean-up of uploaded content: files not read for the TTL (cosTempFileTTLSeconds, 60 s by default) go,
 * newer files and the folders stay.
 */
class TempFileCleanerTest {

	@TempDir
	Path cos;

	@Test
	void filesUnreadForTheTtlAreDeleted() throws Exception {
		Path old = Files.writeString(Files.createDirectories(cos.resolve("sub")).resolve("old"), "x");
		Path fresh = Files.writeString(cos.resolve("fresh"), "y");
		Files.setAttribute(old, "lastAccessTime", FileTime.from(System.currentTimeMillis() - 61_000, TimeUnit.MILLISECONDS));

		new TempFileCleaner(cos).run();

		assertFalse(Files.exists(old));
		assertTrue(Files.exists(fresh));
		assertTrue(Files.isDirectory(cos.resolve("sub")));
		// a missing folder is skipped
		new TempFileCleaner(cos.resolve("none")).run();
	}
}
