/*
 * Lists and loads the built-in logging topics that ship as classpath resources under one resource
 * folder. init reads two listing resources and turns names like ipfXclientconfig.xml.sample and
 * X.json into the topic name X. getTopics returns nothing until init has run. getTopic first tries
 * a JSON resource for the name, skipping this for DEFAULT, and otherwise parses the legacy IPF XML
 * sample through IPFConfigFile. It returns null when neither can be loaded.
 */
package com.ibm.bi.logging.glug.config.compat;

import com.ibm.bi.logging.glug.internal.GsonFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BuiltinTopicLibrary
 * provides access to default topics (support enablement logging bundles)
 */
public class BuiltinTopicLibrary {

	private static final Logger LOG = LoggerFactory.getLogger(BuiltinTopicLibrary.class);
	/**
	 * Base resource folder; every listing, JSON and IPF resource path is built by appending to it.
	 */
	private static final String RESPATH = "/com/ibm/bi/logging/glug/compat";
	/**
	 * Listing of legacy IPF sample file names, one per line, read by init.
	 */
	private static final String LISTFILE = "/000list.txt";
	private static final String JSONLISTFILE = "/001list.txt";

	/**
	 * Read-only view over the live list, so it is empty before init and reflects whatever init
	 * later adds.
	 */
	public List<String> getTopics() {
		return Collections.unmodifiableList(topics);
	}

	private List<String> topics = new ArrayList<>();

	/**
	 * read the list of topic files from resources
	 */
	public void init() {
		// parse out the topic names and stash them in the internal topic list
		Pattern pattern = Pattern.compile("ipf(.+)clientconfig\\.xml\\.sample");
		// Topics added from this listing stay in the list even if the second listing then fails;
		// either failure is logged and rethrown unchecked.
		try (InputStream is = getClass().getResourceAsStream(RESPATH + LISTFILE)) {
			for (String file : IOUtils.readLines(is)) {
				Matcher m = pattern.matcher(file);
				if (m.matches()) {
					// For example, the line "ipfFooclientconfig.xml.sample" adds "Foo"; lines that
					// do not match the whole pattern are skipped.
					topics.add(m.group(1));
				}
			}
		} catch (IOException iox) {
			LOG.warn("failed to initialize ipf logging files", iox);
			throw new RuntimeException("failed to initialize ipf logging files", iox);
		}
		// Greedy match: "a.b.json" yields "a.b", while a bare ".json" does not match because at
		// least one character must precede the extension.
		pattern = Pattern.compile("(.+)(\\.json)");
		try (InputStream is = getClass().getResourceAsStream(RESPATH + JSONLISTFILE)) {
			for (String file : IOUtils.readLines(is)) {
				Matcher m = pattern.matcher(file);
				if (m.matches()) {
					topics.add(m.group(1));
				}
			}
		} catch (IOException iox) {
			LOG.warn("failed to initialize json builtin logging files", iox);
			throw new RuntimeException("failed to initialize json builtin logging files", iox);
		}
	}

	/**
	 * load the built-in ipf config file for the named topic
	 * @param topicName - ipf topic name
	 * @return open IPF file
	 */
	private IPFConfigFile openIPFConfigFile(String topicName) {
		String topicfilename = buildIPFTopicResourceName(topicName);
		LOG.debug("loading topic resource {}", topicfilename);
		// The reader is handed to IPFConfigFile, whose close releases it.
		return new IPFConfigFile(new InputStreamReader(getClass().getResourceAsStream(topicfilename)));
	}

	public LoggingTopic getTopic(String topicName) {
		LOG.debug("builtinTopicLibrary: get topic name {}", topicName);

		// DEFAULT, in any letter case, always goes straight to the IPF sample.
		if (!topicName.equalsIgnoreCase("DEFAULT")) {
			// topics can still be .json files
			try (Reader rdr = new InputStreamReader(
					getClass().getResourceAsStream(RESPATH + "/" + topicName + ".json"))) {
				// Only the logger definitions are taken from the parsed JSON; the topic name comes
				// from the argument, not the file. Any failure opening or parsing the resource
				// falls through to the IPF path.
				return LoggingTopic.makeWithLoggerDefs(topicName,
						GsonFactory.makeGson().fromJson(rdr, LoggingTopic.class).getLoggerDefinitions());
			} catch (Exception x) {
				// fall back to the ipf config file
				LOG.debug("Due to exception", x);
			}
		}

		// try-with-resources closes the underlying reader through IPFConfigFile.close even when
		// parsing fails.
		try (IPFConfigFile ipfConfig = openIPFConfigFile(topicName)) {
			ipfConfig.parse();
			return LoggingTopic.make(topicName, ipfConfig.getLoggers());
		} catch (Exception x) {
			LOG.debug("Due to exception", x);
			LOG.warn("failed to load logging topic {}", topicName);
		}
		// Null means neither the JSON nor the IPF resource could be loaded; callers must check for
		// it.
		return null;
	}

	private String buildIPFTopicResourceName(String name) {
		// For example, "Foo" gives
		// "/com/ibm/bi/logging/glug/compat/ipfFooclientconfig.xml.sample".
		return String.format("%s/ipf%sclientconfig.xml.sample", RESPATH, name);
	}

}
