package com.ibm.bi.logging.glug.config;

import com.ibm.bi.logging.glug.config.compat.LoggingTopic;
import com.ibm.bi.logging.glug.internal.GsonFactory;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library of logging topics stored as json objects in a particular folder
 * on disk.
 *
 */
public class CustomTopicLibrary { 
	
	private static final Logger LOG = LoggerFactory.getLogger(CustomTopicLibrary.class);

	private Path libraryFolder;
	
	public CustomTopicLibrary(Path libraryFolder) {
		this.libraryFolder = libraryFolder;
	}
	
	public List<String> getTopics() {
		// Files.list is lazy and holds a directory handle until the stream is closed, hence the
		// try-with-resources. Every entry is listed, including subfolders and files that may not
		// parse.
		try(Stream<Path> paths = Files.list(libraryFolder)) {
			return paths.map((p) -> nameFromPath(p))
						.collect(Collectors.toList());			
		}
		catch(NoSuchFileException x) {
			LOG.debug("custom topic library folder doesn't exist");
		}
		catch(Exception x) {
			LOG.error("problem listing custom topics", x);
		}
		return Collections.emptyList();
	}
	
	/**
	 * Get the last path segment as the name
	 */
	static String nameFromPath(Path path) {
		// For "lib/verbose.json" this gives "verbose.json". getTopics returns these names, and
		// getTopic resolves them unchanged against the folder.
		return path.getName(path.getNameCount() -1).toString();
	}

	/**
	 * Load the specified logging topic from the filesystem
	 * 
	 * @param topicName
	 * @return an instance of LoggingTopic, or null if file can not be read
	 */
	public LoggingTopic getTopic(String topicName) {
		// Any failure, whether the file is missing, is a directory or holds bad json, yields null
		// rather than an exception.
		try(Reader rdr = new FileReader(libraryFolder.resolve(topicName).toFile())) {
			return GsonFactory.makeGson().fromJson(rdr, LoggingTopic.class);
		}
		catch(Exception x) {
			LOG.warn("failed to load logging topic {}", topicName);
			LOG.debug("due to exception", x);
			return null;
		}
	}
	
	/**
	 * Load the specified logging topic via the classloader
	 * 
	 * @param resourceName
	 * @return an instance of LoggingTopic, or null if resource can not be read
	 */
	public LoggingTopic getTopicResource(String resourceName) {
		// getResourceAsStream returns null for a missing resource. The reader constructor then
		// throws, and the catch turns that into null.
		try(Reader rdr = new InputStreamReader(getClass().getResourceAsStream(resourceName))) {
			return GsonFactory.makeGson().fromJson(rdr, LoggingTopic.class);
		}
		catch(Exception x) {
			LOG.warn("failed to load logging topic resource {}", resourceName);
			LOG.debug("due to exception", x);
			return null;
		}
	}
	
}
