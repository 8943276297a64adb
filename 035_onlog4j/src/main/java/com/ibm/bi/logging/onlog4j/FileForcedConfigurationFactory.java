/*
 * Overrides Log4j 2 configuration lookup so that a request, whatever source or location it names,
 * is answered with an XmlConfiguration parsed from the single file given at construction. Both
 * getConfiguration overloads defer to makeConfiguration and return null while the factory is not
 * active. A missing or unreadable file is reported to the status logger and also yields null,
 * leaving Log4j without a configuration from this factory.
 */
package com.ibm.bi.logging.onlog4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.status.StatusLogger;

public class FileForcedConfigurationFactory extends ConfigurationFactory {

	
	private File configFile;
	private static final Logger STATUSLOGGER = StatusLogger.getLogger();

	public FileForcedConfigurationFactory(File configFile) {
		this.configFile = configFile;
	}

	@Override
	protected String[] getSupportedTypes() {
		// The wildcard lets this factory claim every configuration file type, not just XML
		// extensions.
		return new String[] { "*" };
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource source) {

		if (!isActive()) {
			return null;
		}

		return makeConfiguration(configFile, loggerContext);
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, String name, URI configLocation) {

		if (!isActive()) {
			return null;
		}

		return makeConfiguration(configFile, loggerContext);
	}

	/**
	 * Make an XML configuration from the config file.
	 */
	private Configuration makeConfiguration(File configFile, LoggerContext loggerContext) {

		XmlConfiguration configuration = null;
		// The source and XmlConfiguration are built inside the try, so the file is read before the
		// stream is closed.
		try (InputStream is = new FileInputStream(configFile)) {
			final ConfigurationSource source = new ConfigurationSource(is, configFile);
			configuration = new XmlConfiguration(loggerContext, source);

		} catch (FileNotFoundException ex) {
			STATUSLOGGER.error("Configuration File {} not found: {}", configFile, ex.getMessage());
		} catch (IOException ex) {
			STATUSLOGGER.error("Configuration File {} IO exception: {}", configFile, ex.getMessage());
		}

		return configuration;
	}

}
