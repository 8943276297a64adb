/*
 * Log4j 2 filter plugin that never rejects events but can trigger a JVM dump when an event matches
 * rules read from a properties file. The constructor loads the file, copies its values into atomic
 * and synchronized fields with updateAttributes, and starts a Timer that reloads the file whenever
 * its modification time advances. filter calls checkDumpRules only while dumping is enabled and
 * the remaining count is positive, and each configured rule must match before DumpUtil runs. The
 * same Properties object is handed to DumpUtil, so a reload also changes which dump class and
 * methods it invokes.
 */
package com.ibm.bi.logging.onlog4j.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.util.ReadOnlyStringMap;

@Plugin(name = "CAOnDemandDumpFilter", category = "Core", elementType = "filter", printObject = true)
public final class CAOnDemandDumpFilter extends AbstractFilter {
	private AtomicBoolean dumpEnabled = new AtomicBoolean(false);
	private final Properties prop = new Properties();
	private final Timer timer = new Timer();
	private final DumpUtil dumpUtil;
	private String sessionId;
	private String expectedClassname = null;
	/**
	 * Remaining dumps, decremented on each attempt that passes the rules; filter stops checking
	 * once it reaches zero.
	 */
	private AtomicInteger numberDump = new AtomicInteger(1);
	private AtomicLong lastModified = new AtomicLong(0);

	private AtomicInteger linenumber = new AtomicInteger(0);
	private Pattern messageMatchPattern = null;

	@PluginFactory
	public static CAOnDemandDumpFilter createFilter(@PluginAttribute("rulefile") String rulefile) {
		return new CAOnDemandDumpFilter(rulefile);
	}

	private CAOnDemandDumpFilter(String rulefile) {
		super(Filter.Result.ACCEPT, Filter.Result.NEUTRAL);
		// Reload period in milliseconds, read from the dump.rule.time.interval system property and
		// 60000 by default.
		long interval = Long.getLong("dump.rule.time.interval", 60000);

		// Resolved against the install.dir system property, or against the working directory when
		// it is unset.
		final File ruleFile = new File(System.getProperty("install.dir", ".") + File.separator + rulefile);
		if (ruleFile.exists()) {
			try {
				try (FileInputStream in = new FileInputStream(ruleFile)) {
					prop.load(in);
				}
				updateAttributes();
				// Recorded before the timer starts, so the timer's first run at delay zero finds
				// the file unchanged and does not reload it.
				lastModified.set(ruleFile.lastModified());
				System.out.println(
						"CAOnDemandDumpFilter rule file " + ruleFile.getCanonicalPath() + " is loaded \n" + prop);
				// reload the rules whenever the rule file changes
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						if (lastModified.get() < ruleFile.lastModified()) {
							lastModified.set(ruleFile.lastModified());
							// Cleared first so that keys removed from the file also disappear.
							prop.clear();
							try {
								try (FileInputStream in = new FileInputStream(ruleFile)) {
									prop.load(in);
								}
								updateAttributes();
								System.out.println("CAOnDemandDumpFilter rule file " + ruleFile.getCanonicalPath()
										+ " is reloaded \n" + prop);
							} catch (IOException | RuntimeException e) {
								// Also reached through NumberFormatException from updateAttributes
								// when dump.count or line.number is not an integer.
								System.err.println("Failed to read rules");
							}
						}
					}
				}, 0, interval);
				System.out.println("CAOnDemandDumpFilter rule file monitor is running.");
			} catch (IOException e) {
				System.err.println("Failed to read rule file " + ruleFile.getAbsolutePath());
			}
		} else {
			// Without the file no timer runs and dumpEnabled stays false, so this filter never
			// dumps.
			System.err.println("Can not read rule file " + ruleFile.getAbsolutePath());
		}
		dumpUtil = new DumpUtil(prop);
	}

	private void updateAttributes() {
		dumpEnabled.set(Boolean.parseBoolean(prop.getProperty("dump.enabled", "false")));
		numberDump.set(Integer.parseInt(prop.getProperty("dump.count", "1")));
		setSessionId(prop.getProperty("session.id"));
		setMatchPattern(prop.getProperty("match_pattern"));
		setExpectedClassname(prop.getProperty("expected.classname"));
		linenumber.set(Integer.parseInt(prop.getProperty("line.number", "0")));
	}

	@Override
	public Result filter(LogEvent event) {
		if (dumpEnabled.get()) {
			if (numberDump.get() > 0) {
				checkDumpRules(event);
			}
		}

		// always continue
		return Result.ACCEPT;
	}

	/**
	 * Rules that are not configured are skipped, so with dump.enabled=true and no rules every
	 * event qualifies until the count runs out.
	 */
	private void checkDumpRules(LogEvent event) {
		if (hasSessionId() && !sessionIdMatched(event))
			return;
		if (hasMessagePattern() && !logMessageMatched(event))
			return;
		if (hasClassAndLineNumber() && !classNameAndLineMatched(event))
			return;

		// getAndDecrement admits only as many racing threads as the count allows; with
		// dump.count=1, two concurrent matches yield one dump.
		if (numberDump.getAndDecrement() <= 0)
			return;
		dumpUtil.threadDump();
	}

	private boolean hasSessionId() {
		return StringUtils.isNotBlank(sessionId);
	}

	private boolean sessionIdMatched(LogEvent event) {
		return sessionId.equalsIgnoreCase(getSessionId(event));
	}

	private boolean hasMessagePattern() {
		return (messageMatchPattern != null);
	}

	private boolean logMessageMatched(LogEvent event) {
		// matches requires the whole formatted message to fit the pattern, so a pattern such as
		// .*timeout.* is needed to find a word anywhere in it.
		return messageMatchPattern.matcher(event.getMessage().getFormattedMessage()).matches();
	}

	private boolean hasClassAndLineNumber() {
		// Needs both a non-blank class name and a line number above zero; line.number defaults to
		// 0, which turns this rule off.
		return (StringUtils.isNotBlank(getExpectedClassname()) && (linenumber.get() > 0));
	}

	private boolean classNameAndLineMatched(LogEvent event) {
		// search the current call stack, skipping getStackTrace itself
		StackTraceElement[] sts = Thread.currentThread().getStackTrace();
		int maxToSearch = sts.length;

		for (int i = 1; i < maxToSearch; i++) {
			if (sts[i].getClassName().equals(getExpectedClassname())) {
				if (sts[i].getLineNumber()==linenumber.get()) {
					return true;
				}
			}
		}
		return false;
	}

	private synchronized void setSessionId(String usersession) {
		sessionId = ((usersession != null) && !usersession.isEmpty()) ? usersession : null;
	}

	private synchronized void setMatchPattern(String match_pattern) {
		messageMatchPattern = ((match_pattern != null) && !match_pattern.isEmpty()) ? Pattern.compile(match_pattern)
				: null;
	}

	private synchronized String getExpectedClassname() {
		return expectedClassname;
	}

	private synchronized void setExpectedClassname(String expectedClassname) {
		this.expectedClassname = expectedClassname;
	}


	private String getSessionId(LogEvent event) {
		ReadOnlyStringMap map = event.getContextData();
		return (map != null) ? map.getValue("sessionId") : null;
	}

	@Override
	public boolean stop(long timeout, TimeUnit timeUnit) {
		// Cancelling the timer stops the reload thread together with the filter.
		timer.cancel();
		return super.stop(timeout, timeUnit);
	}
}
