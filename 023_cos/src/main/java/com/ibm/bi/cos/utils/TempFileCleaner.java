/*
 * Deletes files under a root directory once their last access time is at least a configured number
 * of seconds old, and is meant to run repeatedly as a scheduled task. Each run walks the whole
 * tree and tests each visited file against the age filter, while directories themselves are left
 * in place. An I/O failure ends the run and is logged, not thrown.
 */
package com.ibm.bi.cos.utils;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicLongProperty;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempFileCleaner implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(TempFileCleaner.class);
	/**
	 * Read on every filter test, so a configuration change applies to the next file checked; the
	 * default is 60 seconds.
	 */
	private DynamicLongProperty maxAgeSeconds =  ConfigurationPropertyFactory.getInstance().getLongProperty("cosTempFileTTLSeconds",60L);
	private final Path rootDir;

	public TempFileCleaner(Path rootDir) {
		this.rootDir = rootDir;
	}
	
	long getMaxAgeSeconds() {
		return maxAgeSeconds.get();
	}
	
	private DirectoryStream.Filter<BasicFileAttributes> filter = new DirectoryStream.Filter<BasicFileAttributes>() {
		@Override
		public boolean accept(BasicFileAttributes entry) throws IOException {
			// Age is counted in whole seconds since last access: with the default of 60, a file
			// last read 90 seconds ago gives 90 >= 60 and is deleted, and one read 30 seconds ago
			// is kept.
			return (System.currentTimeMillis() / 1000) - entry.lastAccessTime().to(TimeUnit.SECONDS) >= getMaxAgeSeconds();
		}
	};

	@Override
	public void run() {
		try {
			LOGGER.debug("starting COS tempfile cleaner");
			// A missing root simply ends the run without error.
			if ( Files.exists(rootDir, LinkOption.NOFOLLOW_LINKS) ){
				Files.walkFileTree(rootDir, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
						if(filter.accept(attrs)) {
							LOGGER.debug("deleting temp file: {}, {}", path.toString(), attrs.lastAccessTime() );
							FileUtils.deleteQuietly(path.toFile());
						}
						return FileVisitResult.CONTINUE;
					}
				});
			}
		} catch (IOException e) {
			// Logs the wrapped cause's message when the IOException carries one.
			Throwable cause = e.getCause();
			LOGGER.error("Error cleaning files: {}", cause!=null?cause.getMessage():e.getMessage());
		}
	}
 
}
