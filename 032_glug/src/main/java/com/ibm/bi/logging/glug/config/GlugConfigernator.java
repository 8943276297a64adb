package com.ibm.bi.logging.glug.config;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.ibm.bi.logging.glug.config.compat.BuiltinTopicLibrary;
import com.ibm.bi.logging.glug.config.compat.LoggingTopic;
import com.ibm.bi.logging.glug.internal.FileChangeEvent;
import com.ibm.bi.logging.glug.internal.FileChangeMonitor;
import com.ibm.bi.logging.glug.internal.LogEnabler;
import com.ibm.bi.logging.glug.internal.LoggerDefinition;
import com.ibm.bi.logging.glug.internal.LoggingConfiguration;
import com.ibm.bi.logging.glug.internal.Slf4jLogChute;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Generate the log4j2 and ipfclientconfig configuration files.
 *
 */
public class GlugConfigernator {

	private static final Logger LOG = LoggerFactory.getLogger(GlugConfigernator.class);
	
	private static final String SESSION = "session";
	private static final String STARTUP = "startup";

	private final File configFile;
	private VelocityEngine velocityEngine;
	private ScheduledExecutorService scheduledExecutorService;
	private final File inputFolder;
	private EventBus eventBus;
	private FileChangeMonitor fileChangeMonitor;
	private long checkIntervalSecs;
	private final File log4j2XmlFile;
	private final File ipfclientconfigXmlFile;
	private final BuiltinTopicLibrary builtinTopicLibrary;
	private final CustomTopicLibrary customTopicLibrary;
	private final LoggingSystemConfig loggingSystemConfig;
	private Runnable applyUpdateRunnable = null;

	public GlugConfigernator(
			LoggingSystemConfig loggingSystemConfig, 
			BuiltinTopicLibrary topicLibrary, 
			CustomTopicLibrary customTopicLibrary, 
			ScheduledExecutorService scheduledExecutorService, EventBus eventBus, File inputFolder,
			String configFilename, long checkIntervalSecs, File log4j2XmlFile, File ipfclientconfigXmlFile) {
		this.builtinTopicLibrary = topicLibrary;
		this.customTopicLibrary = customTopicLibrary;
		this.scheduledExecutorService = scheduledExecutorService;
		this.eventBus = eventBus;
		this.inputFolder = inputFolder;
		this.configFile = new File(inputFolder, configFilename);
		this.checkIntervalSecs = checkIntervalSecs;
		this.log4j2XmlFile = log4j2XmlFile;
		this.ipfclientconfigXmlFile = ipfclientconfigXmlFile;
		this.loggingSystemConfig = loggingSystemConfig;
	}
	
	/** Start looking for files that require reading, and generate the log4j2 config file */
	public void start() throws Exception {
		// The engine must be assigned before the first update runs on the executor, because both
		// file updates read this field.
		velocityEngine = setupVelocityEngine();
		
		// Queued before monitoring starts, so the output files are generated even if no input file
		// ever changes.
		updateConfigsAsync();
						
		fileChangeMonitor = new FileChangeMonitor(inputFolder, scheduledExecutorService, checkIntervalSecs, eventBus);
		// Registered before the monitor starts so that no change event posted by it is dropped.
		eventBus.register(this);
		
		fileChangeMonitor.start();
	}

	/** Stop all background monitoring */
	public void stop() throws Exception {
		// Clearing the pending flag turns any already scheduled runnable into a no-op.
		checkAndClearPendingUpdate();
		fileChangeMonitor.stop();
		eventBus.unregister(this);
	}
	
	private VelocityEngine setupVelocityEngine() {
		// Assigns the field as well as returning it.
		velocityEngine = new VelocityEngine();
		velocityEngine.addProperty(
			     VelocityEngine.RUNTIME_LOG_LOGSYSTEM, new Slf4jLogChute(LOG));
		// Templates are loaded from the classpath, so template names are classpath-relative with
		// no leading slash.
		velocityEngine.addProperty("resource.loader", "class");
		velocityEngine.addProperty("class.resource.loader.description", "Velocity Classpath Resource Loader");
		velocityEngine.addProperty("class.resource.loader.class", 
								   "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		velocityEngine.init();
		return velocityEngine;
	}
	
	@Subscribe
	public void onFileChanged(FileChangeEvent fileChangeEvent) {
		LOG.info("notified that logging configuration or topic file changed: {}", fileChangeEvent);
		updateConfigsAsync();		
	}
		
	@Subscribe
	public void onConfigChanged(LoggingSystemConfig loggingSystemConfig) {
		LOG.info("notified that system level logging configuration changed");
		updateConfigsAsync();
	}
	
	/**
	 * Schedule a runnable to check for and update loggers, unless one is already scheduled.
	 */
	private void updateConfigsAsync() {
		// Bursts of change events collapse into one rewrite. The non-null runnable reference is
		// itself the pending flag.
		synchronized(this) {
			if( applyUpdateRunnable != null ) {
				/* already pending */
				LOG.debug("updateConfigsAsync: an update is already pending");
				return;
			}
			LOG.debug("queueing update of log config for future execution");
			applyUpdateRunnable = makeApplyUpdateRunnable();
			// The wait is capped at 5 seconds. An interval of 30 waits 5 seconds and an interval
			// of 2 waits 2 seconds.
			long delay = Long.min(checkIntervalSecs, 5);
			scheduledExecutorService.schedule(applyUpdateRunnable, delay, TimeUnit.SECONDS);
		}
	}

	/**
	 * @return true if there was a pending update (then clear pending flag)
	 */
	private synchronized boolean checkAndClearPendingUpdate() {
		boolean rc = (applyUpdateRunnable != null);
		applyUpdateRunnable =  null;
		return rc;
	}

	/**
	 * Create a runnable that will be submitted to the executor service. If
	 * it determines that there is an update pending, it will do the following in context
	 * of the executor service:
	 * 
	 * - rewrite the log4j2 configuration file
	 * - rewrite the ipfclientconfig file
	 * - post a LogConfigUpdateEvent
	 * 
	 */
	private Runnable makeApplyUpdateRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				try {
					// The flag is cleared before regenerating. A change that arrives during the
					// rewrite schedules another pass instead of being lost. A failed pass is not
					// retried until the next change.
					if(checkAndClearPendingUpdate()) {
						LOG.debug("applyUpdateRunnable: an update was pending so update logging configuration");
						updateLoggers();
						updateipfClientConfig();
						eventBus.post(new LogConfigUpdateEvent());
					}
					else {
						LOG.debug("applyUpdateRunnable: no update was pending");
					}
				}
				catch(Exception x) {
					LOG.error("exception occured while updating logging configuration", x);
					/*
					 * If there is an error, we simply rethrow.
					 */
					throw x;
				}
			}
		};
	}
		
	/**
	 * Build the list of enabled loggers from the general logging configuration
	 */
	List<LoggerDefinition> buildLoggerList(LoggingConfiguration loggingConfiguration) {
		List<LoggerDefinition> loggers = new ArrayList<LoggerDefinition>();
		for(LogEnabler le : loggingConfiguration.getEnabledLoggers()) {
			// Null entries in the configuration are skipped.
			if(le == null) continue;
			if (le.isTopic()) {
				LoggingTopic topic = findTopic(le);
				if(topic == null) {
					LOG.info("ignoring unknown logging topic name {}", le.getTopicName());
					continue;
				}
				// A topic expands to all of its definitions. Duplicates across topics are kept.
				loggers.addAll(topic.getLoggerDefinitions());
			}
			else {
				// A plain enabler is itself a logger definition and is added as is.
				loggers.add(le);
			}
		}		
		
		return loggers;
	}

	/**
	 * Build the list of enabled loggers for a special logging subsystem,
	 * falling back to the defaults when no usable custom topic is configured.
	 */
	List<LoggerDefinition> buildSpecialLoggerList(String prefixName, String customTopicName) {
		// isEmpty covers both null and "".
		if(StringUtils.isEmpty(customTopicName)) {
			LOG.debug("no custom topic configured for {} logging control, use defaults", prefixName);
			return getDefaultLoggerList(prefixName);
		}

		LoggingTopic sct = customTopicLibrary.getTopic(customTopicName);
		// An unreadable topic and a topic with no definitions both fall back to the defaults.
		if(sct == null || sct.getLoggerDefinitions().isEmpty()) {
			LOG.warn("configured custom topic: {} for {} logging control not found "
					+"or empty, using defaults", customTopicName, prefixName);
			return getDefaultLoggerList(prefixName);
		}
		return ensureLoggerNamePrefix(prefixName, sct.getLoggerDefinitions());
	}
	
	/**
	 * Ensure that the loggers for a special logging subsystem all begin with
	 * the correct prefix.
	 * 
	 */
	static List<LoggerDefinition> ensureLoggerNamePrefix(String prefixName, List<LoggerDefinition> input) {
		// This is a plain startsWith test, so "sessionfoo.x" already counts as prefixed for
		// "session". With prefix "session", "com.x" becomes "session.com.x" and keeps its level.
		return input.stream()
				    .map((ld) -> {if(ld.getName().startsWith(prefixName)) return ld;
				    				else return new LoggerDefinition(prefixName+"."+ld.getName(), ld.getLevel()); })
					.collect(Collectors.toList());
	}

	/**
	 * Return list of default loggers for the given logging subsystem(eg session)
	 */
	List<LoggerDefinition> getDefaultLoggerList(String whichSystem) {
		// For "session" this loads "/com/ibm/bi/logging/glug/default_session_logger_topic.js" as
		// an absolute classpath resource.
		return customTopicLibrary.getTopicResource("/com/ibm/bi/logging/glug/default_"
											   +whichSystem
											   +"_logger_topic.js")
								 .getLoggerDefinitions();
	}

	/**
	 * Find a topic to match a logging enabler
	 * among Builtin or Custom topics
	 * @param le
	 * @return logging topic or null if none found
	 */
	LoggingTopic findTopic(LogEnabler le) {
		switch(le.getTopicType()) {
		case BUILTIN :
			return builtinTopicLibrary.getTopic(le.getTopicName());
		case CUSTOM :
			return customTopicLibrary.getTopic(le.getTopicName());
		// Custom topics are checked first, so a custom topic shadows a builtin topic of the same
		// name.
		case UNSPECIFIED :
			{
				LoggingTopic topic = customTopicLibrary.getTopic(le.getTopicName());
				if(topic == null) {
					topic = builtinTopicLibrary.getTopic(le.getTopicName());
				}
				return topic;
			}
		default :
			return null;
		}	
	}
	
	/**
	 * Update (rewrite) the log4j2 config file if needed
	 */
	private void updateLoggers() {
		Template templ = velocityEngine.getTemplate( "com/ibm/bi/logging/glug/log4j2_xml.vtl" );

		VelocityContext context = new VelocityContext();
		
		addSystemConfig(context);
		
		// The configuration and the topic name set are read again on every pass, so topic files
		// added or removed since the last pass are reflected.
		LoggingConfiguration loggingConfiguration =  LoggingConfiguration.loadOrDefault(configFile, buildTopicNameTester());
		
		context.put("loggers", buildLoggerList(loggingConfiguration));
		
		context.put("sessionLoggers", 
					buildSpecialLoggerList(SESSION, 
										   loggingConfiguration.getSessionCustomTopic()));

		/* add constant sysprop name for the "ready to display" property */
		context.put("dispReadySysprop", "com.ibm.bi.logging.glug.hint.isready");
		
		context.put("startupLoggers", 
					buildSpecialLoggerList(STARTUP, 
										   loggingConfiguration.getStartupCustomTopic()));

		context.put("doSocket", Boolean.valueOf(loggingConfiguration.isSocketAppenderEnabled()));

		// Host and port are only present when the socket appender is on, so the template must
		// guard its use of them with doSocket.
		if( loggingConfiguration.isSocketAppenderEnabled() ) {
			context.put("socketAppenderHostname", loggingConfiguration.getSocketAppenderHostname());
			context.put("socketAppenderPort", loggingConfiguration.getSocketAppenderport());
		}
		
		/* provide dollar character for use when need to be rendered literally in xml file */
		context.put("DD", "$$");
		context.put("D", "$");
		
		Writer w = new StringWriter();
		LOG.debug("about to process log4j2 template!");
		templ.merge(context, w);

		try {
			String newXml = w.toString();
			// Only changed content is written, so anything watching the output file sees a change
			// only when the configuration really differs.
			if (doUpdate(newXml)) {
				LOG.debug("new generated log4j2 xml is different, so re-write the file.");
				replaceLog4j2Config(newXml);
			} else {
				LOG.debug("new generated log4j2 xml is same as the old so do NOT re-write the file.");
			}
		}
		catch(IOException x) {
			// Logged, not rethrown, so the ipfclientconfig update and the update event still go
			// ahead.
			LOG.error("failed to update logging configuration file {}", log4j2XmlFile);
			LOG.error("exception occurred: ", x);
		}
	}
	
	/**
	 * Update (rewrite) the ipfclientconfig file if needed.
	 */
	private void updateipfClientConfig() {
		Template templ = velocityEngine.getTemplate( "com/ibm/bi/logging/glug/ipfclientconfig_xml.vtl" );

		VelocityContext context = new VelocityContext();
		
		addSystemConfig(context);
		
		// This is loaded separately from updateLoggers, so the two files can reflect different
		// reads if the input changes in between.
		LoggingConfiguration loggingConfiguration =  LoggingConfiguration.loadOrDefault(configFile, buildTopicNameTester());

		context.put("loggers", buildLoggerList(loggingConfiguration));
		
		context.put("sessionLoggers", 
					buildSpecialLoggerList(SESSION, 
										   loggingConfiguration.getSessionCustomTopic()));
		
		context.put("startupLoggers", 
					buildSpecialLoggerList(STARTUP, 
										   loggingConfiguration.getStartupCustomTopic()));

		context.put("Port_Num", loggingSystemConfig.getLoggingPort());
		
		if(loggingSystemConfig.isLoggingProtocolTCP())
		{
			context.put("IPFAppender", "com.norbevia.indications.LogTCPSocketAppender");
			context.put("doTCPparams", Boolean.valueOf(true));
			context.put("localhostTCP", loggingSystemConfig.getLoggingHostTCP());
			// Host and secure flag are only supplied in the TCP branch. The template must rely on
			// doTCPparams before using them.
			context.put("secureTCP", loggingSystemConfig.isSecure());
		} else{
			context.put("IPFAppender", "com.norbevia.indications.LogLocalUDPAppender");
			context.put("doTCPparams", Boolean.valueOf(false));
		}

		/* provide dollar character for use when need to be rendered literally in xml file */
		context.put("DD", "$$");
		context.put("D", "$");
		
		Writer w = new StringWriter();
		LOG.debug("about to process ipfclientconfig template!");
		templ.merge(context, w);

		try {
			String newXml = w.toString();
			if(doipfClientConfigUpdate(newXml)) {
				LOG.debug("new generated ipfclientconfig xml is different, so re-write the file.");
				replaceipfClientConfig(newXml);
			}
			else {
				LOG.debug("new generated ipfclientconfig xml is same as the old so do NOT re-write the file.");
			}
		}
		catch(IOException x) {
			LOG.error("failed to update ipfclientconfig file {}", ipfclientconfigXmlFile);
			LOG.error("exception occurred: ", x);
		}
	}
	
	/**
	 * Decide whether the log4j2 config file needs to be rewritten
	 */
	boolean doUpdate(String newXml) throws IOException {
		if (!log4j2XmlFile.exists()) {
			LOG.debug("log4j2 config file {} does not yet exist", log4j2XmlFile);
			return true;
		} else {
			String oldXml = FileUtils.readFileToString(log4j2XmlFile);
			return !newXml.equals(oldXml);
		}
	}
	
	/**
	 * Decide whether the ipfclientconfig config file needs to be rewritten
	 */
	boolean doipfClientConfigUpdate(String newXml) throws IOException {
		if (!ipfclientconfigXmlFile.exists()) {
			LOG.debug("ipfclientconfig file {} does not yet exist", ipfclientconfigXmlFile);
			return true;
		} else if(loggingSystemConfig.hasLog4cAuditRuntimeChanged()) {
			return true;
		} else {
			String oldXml = FileUtils.readFileToString(ipfclientconfigXmlFile);
			return !newXml.equals(oldXml);
		}
	}
	
	/**
	 * Replace the logging configuration file with the supplied new content
	 * 
	 * done safely by writing output to intermediate file then moving
	 */
	void replaceLog4j2Config(String newXML) throws IOException {
		// The temporary file sits beside the target, so the move stays within one directory.
		// Readers never see a half-written file. If the move cannot be atomic, the IOException
		// reaches the caller's catch and is logged.
		File tmp = new File(log4j2XmlFile.getCanonicalPath() + ".tmp");
		FileUtils.write(tmp, newXML);
		Files.move(tmp.toPath(), log4j2XmlFile.toPath(), 
				   StandardCopyOption.ATOMIC_MOVE);
	}	
	
	/**
	 * Replace the ipfclientconfig configuration file with the supplied new content
	 * 
	 * done safely by writing output to intermediate file then moving
	 */
	void replaceipfClientConfig(String newXML) throws IOException {
		File tmp = new File(ipfclientconfigXmlFile.getCanonicalPath() + ".tmp");
		FileUtils.write(tmp, newXML);
		Files.move(tmp.toPath(), ipfclientconfigXmlFile.toPath(), 
				   StandardCopyOption.ATOMIC_MOVE);
	}
	
	/**
	 * Build a predicate that tests for the existence of a logging topic name.
	 */
	public Predicate<String> buildTopicNameTester() {
		// This is a snapshot of both libraries at build time. A name present in both counts once.
		Set<String> topicnames = new HashSet<>();
		topicnames.addAll(customTopicLibrary.getTopics());
		topicnames.addAll(builtinTopicLibrary.getTopics());
		return (t) -> topicnames.contains(t);
	}

	private void addSystemConfig(VelocityContext velocityContext) {
		/* add system level configuration info */
		velocityContext.put("LoggingRolloverMBytes", loggingSystemConfig.getLoggingRolloverMBytes());
		velocityContext.put("MaxLoggingFiles", loggingSystemConfig.getMaxLoggingFiles());
		velocityContext.put("SessionLoggingRolloverMBytes", loggingSystemConfig.getSessionLoggingRolloverMBytes());
		velocityContext.put("MaxSessionLoggingFiles", loggingSystemConfig.getMaxSessionLoggingFiles());
		velocityContext.put("SessionLogCleanupEnabled", loggingSystemConfig.isSessionLogCleanupEnabled());
		velocityContext.put("doJson", loggingSystemConfig.isJsonFormatEnabled());
	}

}
