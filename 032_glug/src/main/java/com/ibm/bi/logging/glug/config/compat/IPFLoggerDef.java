package com.ibm.bi.logging.glug.config.compat;

import java.util.HashSet;
import java.util.Set;

/**
 * IPFLoggerDef
 * name and level of a single category parsed from IPF format logging config.
 */
public class IPFLoggerDef {
	/**
	 * Category names that never become loggers; matched exactly and case-sensitively, so "audit"
	 * is not ignored.
	 */
	static Set<String> ignoredCategories = new HashSet<String>() {
		{
			add("Audit");
			add("Trace");
			add("Perf");
		}
	};

	private String name;
	private String level;

	/**
	 * ctor sets name, level
	 * @param name of logger
	 * @param level of logger (debug, info, etc)
	 */
	public IPFLoggerDef(String name, String level) {
		this.name = name;
		this.level = level;
	}

	/**
	 * check to see if top-level category should be ignored.
	 * @param name to check
	 * @return ignore
	 */
	static boolean isIgnoredCategory(String name) {
		return ignoredCategories.contains(name);
	}

	String getName () {
		return name;
	}

	String getLevel () {
		return level;
	}

}
