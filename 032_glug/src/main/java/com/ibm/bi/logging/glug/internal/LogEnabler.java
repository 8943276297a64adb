package com.ibm.bi.logging.glug.internal;

import org.apache.commons.lang.StringUtils;

/**
 * LogEnabler
 * represent either a logger name and level, or a topic.
 * extends superclass, inherits serializing
 */
public class LogEnabler extends LoggerDefinition {

	private String topicName;
	/**
	 * The initializer gives UNSPECIFIED to enablers built by the no-arg or logger constructors.
	 */
	private TopicType topicType = TopicType.UNSPECIFIED; // may not have constructor at work here.

	/**
	 * Package-private so that GsonFactory's LogEnablerSubclass can extend it.
	 */
	LogEnabler() {}

	private LogEnabler(String loggerName, LogLevel level, Boolean additivity) {
		super(loggerName, level, additivity);
		this.topicName = null;
	}

	private LogEnabler(String topicName, TopicType topicType) {
		// The topic form carries null logger name, level and additivity.
		super(null, null, null);
		this.topicName = topicName;
		this.topicType = topicType;
	}

	public static LogEnabler makeLogger(String loggerName, LogLevel level, Boolean additivity) {
		return new LogEnabler(loggerName, level, additivity);
	}

	public static LogEnabler makeTopic(String topicName, TopicType topicType) {
		return new LogEnabler(topicName, topicType);
	}

	public String getTopicName() {
		return topicName;
	}

	/** true when this enabler names a topic rather than a logger */
	public boolean isTopic() {
		// A blank or whitespace-only topic name counts as a logger, not a topic.
		return StringUtils.isNotBlank(topicName);
	}

	@Override
	public String toString() {
		if (isTopic())
			return String.format("LoggerDefinition: topicName=%s, topicType=%s", getTopicName(), getTopicType());
		return super.toString();
	}

	public TopicType getTopicType() {
		return topicType;
	}
}
