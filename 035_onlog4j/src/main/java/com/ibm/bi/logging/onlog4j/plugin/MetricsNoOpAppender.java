package com.ibm.bi.logging.onlog4j.plugin;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.status.StatusLogger;

/**
* Appender that discards events and only counts total and error log events
*/

@Plugin(name = "MetricsNoOp", category = "Core", elementType = "appender", printObject = true)
public class MetricsNoOpAppender extends AbstractAppender {
	/**
	 * Discards events and counts all events and errors since creation. The counters are never
	 * reset.
	 */
	protected static final StatusLogger LOG = StatusLogger.getLogger();

	private final AtomicLong total = new AtomicLong();
	private final AtomicLong errors = new AtomicLong();

	public MetricsNoOpAppender(String name, Layout<?> layout) {
		// No filter; the factory passes no layout.
		super(name, null, layout);
	}


	public long getTotalCount() {
		return total.get();
	}

	public long getErrorCount() {
		return errors.get();
	}

	/**
	 * Handles the incoming log event.
	 *
	 * @param event an instance of {@code LogEvent}.
	 */
	public void append(LogEvent event) {
       
		total.incrementAndGet();
		// Only events at exactly ERROR are counted as errors. FATAL is not.
		if (event.getLevel().compareTo(Level.ERROR)==0) { 
			errors.incrementAndGet();
			// Warns on every 200th error, and on every 1000th event in total. For example, the
			// 1000th event reports a total of 1000.
			if (errors.get()%200==0) {
				LOG.warn(String.format("MetricsNoOpAppender - error log events %d", errors.get()));
			}

		}
		if (total.get()%1000==0) {
			LOG.warn(String.format("MetricsNoOpAppender - total logging events %d, error log events %d", total.get(), errors.get()));
		}
	}

	/**
	 * Factory method for the appender plugin. Called when found in a config file.
	 *
	 * @param name Name of the appender specified in the config file.
	 * @return an instance of this class.
	 */
	@PluginFactory
	public static MetricsNoOpAppender createAppender(@PluginAttribute("name") String name) {
	      // A null name throws NullPointerException.
	      return new MetricsNoOpAppender(Objects.requireNonNull(name),  null);
	}
}
