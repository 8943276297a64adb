/*
 * Holds the names of the bridge settings, such as the run timeout and the polling sleep that
 * RunMethod reads.
 */
package com.ibm.bi.rest.bridge.config;

public class ConfigKeys {
	public static final String CLASS_MAP = "classMap";
	public static final String RUN_TIMEOUT = "runTimeout";
	public static final String WAIT_SLEEP = "waitSleep";
	public static final String ASYNC_TOOLKIT = "asyncToolkit";
	public static final String PRIMARY_WAIT_THRESHOLD = "primaryWaitThreshold";
	public static final String SECONDARY_WAIT_THRESHOLD = "secondaryWaitThreshold";
}
