package com.ibm.bi.logging.glug.config.compat;

import com.ibm.bi.logging.glug.internal.GlugMessage;
import com.ibm.bi.logging.glug.internal.LogLevel;
import com.ibm.bi.logging.glug.internal.LoggerDefinition;
import com.ibm.bi.logging.glug.internal.Messages;
import com.ibm.bi.logging.glug.internal.ValidationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * configuration of logging enablement "topic" -- a set of loggers
 *   and enablement levels -- suitable for json serialization
 */
public class LoggingTopic { // represent LoggingTopic FILE
	private List<LoggerDefinition> loggerDefinitions;
	private String topicName;

	/**
	 * private ctor only initializes arraylist.
	 * set topic name along the way
	 *
	 * @param topicName name of the topic
	 */
	private LoggingTopic(String topicName) {
		this.topicName = topicName;
		this.loggerDefinitions = new ArrayList<>();
	}

	/**
	 * static factory method accepts old-school ipf logger def list
	 * and returns slf4j version.
	 *
	 * @param topicName - built-in IPF topic name
	 * @param ipfLoggerDefs - list of loggers with levels
	 * @return new instance, built from parsed ipf
	 */
	public static LoggingTopic make(String topicName, List<IPFLoggerDef> ipfLoggerDefs) {
		LoggingTopic topic = new LoggingTopic(topicName);
		for (IPFLoggerDef ipfLoggerDef : ipfLoggerDefs) {
			// Names are copied as they are; each level string goes through LogLevel.forString.
			topic.addLogger(new LoggerDefinition(ipfLoggerDef.getName(), LogLevel.forString(ipfLoggerDef.getLevel())));
		}
		return topic;
	}

	/**
	 * factory to construct new slf4j-like topic, from list of loggerdefs
	 * @param topicName - built-in json topic name
	 * @param loggerDefs - list of loggers with levels
	 * @return instance constructed from gsonified json
	 */
	public static LoggingTopic makeWithLoggerDefs (String topicName, List<LoggerDefinition> loggerDefs) {
		LoggingTopic topic = new LoggingTopic(topicName);
		// Entries are copied into this topic's own list, so later changes to the argument list are
		// not seen.
		topic.loggerDefinitions.addAll(loggerDefs);
		return topic;
	}

	private void addLogger(LoggerDefinition loggerDefinition) {
		this.loggerDefinitions.add(loggerDefinition);
	}

	public List<LoggerDefinition> getLoggerDefinitions() {
		// Read-only view; definitions are added only by the factories.
		return Collections.unmodifiableList(loggerDefinitions);
	}

	public String getTopicName () {
		return topicName;
	}
	public void setTopicName (String topicName) {
		this.topicName = topicName;
	}

	public ValidationResult validate() {
		// The name must be one or more word characters. e.g. my_topic passes, while my-topic or an
		// empty name fails without the logger definitions being checked.
		if (topicName.matches("\\w+")) {
			return LoggerDefinition.validateloggerDefinitions(loggerDefinitions);
		}
		else {
			ValidationResult result = new ValidationResult(true);
			result.setOk(false);
			result.addMessage(new GlugMessage(Messages.TOPIC_NAME_INVALID));
			return result;
		}
	}
}
