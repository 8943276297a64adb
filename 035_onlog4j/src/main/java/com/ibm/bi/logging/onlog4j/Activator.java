/*
 * Bootstraps Log4j 2 when the OSGi bundle starts. start first fills in two expiry system
 * properties and then resolves the config file through determineLocations. It then installs a
 * context factory and a FileForcedConfigurationFactory, so that later logger contexts are
 * configured from that one file. The path comes from the com.ibm.bi.log4j2.config property when it
 * is set, and otherwise from fixed paths relative to wlp.install.dir, which also yield the log
 * folder published as com.ibm.bi.logging.logdir. Progress goes through logit to stdout and the
 * Log4j status logger, because normal logging is not configured yet.
 */
package com.ibm.bi.logging.onlog4j;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;
import org.apache.logging.log4j.core.selector.BasicContextSelector;
import org.apache.logging.log4j.status.StatusLogger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

	/**
	 * the config file can be overridden by the com.ibm.bi.log4j2.config system property that can be set
	 * in jvm options
	 */
	static final String CFG_FILE_RELATIVE = "../configuration/data/logging/log4j2.xml";
	private final String LOGS_FOLDER_RELATIVE = "../logs";
	private static final Logger STATUSLOGGER = StatusLogger.getLogger();
	static final String LOG4J2CONFIGFILESYSPROP = "com.ibm.bi.log4j2.config";
	
	/**
	 * Set by determineLocations or determineDefaultLocations; logsFolder is only set on the
	 * default path.
	 */
	File log4j2Cfgfile;
	File logsFolder;

	@Override
	public void start(BundleContext context) throws Exception {
		logit("Starting com.ibm.bi.logging4j2 bundle");

		setLongSystemProperty("com.ibm.bi.logging.logExpiryInDays", 28L);
		setLongSystemProperty("com.ibm.bi.logging.sessionLogExpiryInHours", 48L);
		
		// Must run before the factories below, because FileForcedConfigurationFactory takes the
		// resolved file when it is constructed.
		log4j2Cfgfile = determineLocations();

		// Force log4j2 to load its configuration from the determined config file
		Log4jContextFactory contextFactory = new Log4jContextFactory(new BasicContextSelector());
		LogManager.setFactory(contextFactory);
		FileForcedConfigurationFactory ocf = new FileForcedConfigurationFactory(log4j2Cfgfile);
		ConfigurationFactory.setConfigurationFactory(ocf);
		
		// Requested only after both factories are installed, so this message goes through the
		// configuration set up above.
		LoggerFactory.getLogger(this.getClass()).info("started");
	}

	private void setLongSystemProperty(String propertyName, Long defaultValue) {
		// Long.getLong returns null when the property is absent or not a number, so those cases,
		// zero and negatives all fall back to the default; e.g. a value of 0 for logExpiryInDays
		// becomes 28.
		Long lPropertyValue = Long.getLong(propertyName);
		if ((lPropertyValue == null) || (lPropertyValue <= 0)) {
			lPropertyValue = defaultValue;	// default
			logit("%s using default %d", propertyName, lPropertyValue);
		}
		System.setProperty(propertyName, lPropertyValue.toString());
		logit("set %s to %d", propertyName, lPropertyValue );
		
	}

	File determineLocations() throws Exception {

		String overrideConfig = System.getProperty(LOG4J2CONFIGFILESYSPROP);
		if (!StringUtils.isEmpty(overrideConfig)) {
			log4j2Cfgfile = new File(overrideConfig);
			logit("using override log4j2 config file %s", 	log4j2Cfgfile.getCanonicalPath());
			// we dont change current log dir
			return log4j2Cfgfile;
		} 
		
		return determineDefaultLocations();
	}

	File determineDefaultLocations() throws Exception {
		//assumes that the config sits in the configuration dir above install dir.
		String installDir = System.getProperty("wlp.install.dir"); 

		logit("detected install dir as %s", installDir);

		// If wlp.install.dir is null, File uses the relative path alone, which resolves against
		// the working directory.
		log4j2Cfgfile = new File(installDir, CFG_FILE_RELATIVE);

		logit("using log4j2 config file %s", 	log4j2Cfgfile.getCanonicalPath());

		logsFolder = new File(installDir, LOGS_FOLDER_RELATIVE);
		
		logit("logs folder is %s", 	logsFolder.getCanonicalPath());

		// Published as a canonical path, so the ".." segment is already resolved for readers of
		// the property.
		System.setProperty("com.ibm.bi.logging.logdir", logsFolder.getCanonicalPath());
		return log4j2Cfgfile;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		logit("Stopping com.ibm.bi.logging4j2 bundle");

	}
	
	private void logit(String fmt, Object ... args) {
		String logging =  this.getClass().getName() + " "	+ String.format(fmt, args);
		System.out.println(logging);
		STATUSLOGGER.info(logging);
	}

}
