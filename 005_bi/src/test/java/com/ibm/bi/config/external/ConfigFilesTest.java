/*
 * Exercises the checksummed file streams on a rewrite, and PropertiesReader on a directory holding
 * no layer files; each test gets its own temporary directory.
 */
package com.ibm.bi.config.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Checksummed configuration files and the file layers that read them. */
class ConfigFilesTest
{
	@TempDir
	Path dir;

	@Test
	void aRewriteWithShorterContentIsReadBack() throws IOException
	{
		File file = dir.resolve("configuration0.properties").toFile();
		write(file, "a=a long first value\nb=2\n");
		// The second content is shorter than the first, so the read-back matches only if the
		// rewrite leaves none of the first content's trailing bytes, such as its b=2 line.
		write(file, "a=1\n");
		try (InputStream in = new CheckedFileInputStream(file))
		{
			assertEquals("a=1\n", IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	@Test
	void aMissingLayerStaysEmptyWhenAskedForAgain()
	{
		ScheduledExecutorService executor = FixedDelayPollingSchedulerOnYourExecutor.makePollingExecutorService("test-poller");
		try
		{
			PropertiesReader reader = new PropertiesReader(dir.toFile(), executor);
			assertTrue(PropertiesReader.namedConfigurationIsEmpty(reader.getNamedConfigurationForPath("global", 2)));
			// Asked a second time, the missing layer must still come back empty.
			assertTrue(PropertiesReader.namedConfigurationIsEmpty(reader.getNamedConfigurationForPath("global", 2)));
		}
		finally
		{
			// shutdownNow in finally stops the poller thread even when an assertion fails.
			executor.shutdownNow();
		}
	}

	private static void write(File file, String content) throws IOException
	{
		try (OutputStream out = new CheckedFileOutputStream(file))
		{
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}
}
