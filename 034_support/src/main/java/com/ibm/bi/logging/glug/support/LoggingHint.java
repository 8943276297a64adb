package com.ibm.bi.logging.glug.support;

/**
 * facility to tell the log library that the application above it has reached a 'ready-to-process' state
 *
 */
public class LoggingHint  {
	/**
	 * the application calls this on observing that it's deployed and ready
	 */
	public static void thatReadyToProcessRequests() {
		// Same name as LoggingConstants.DISP_READY_SYSPROP. A system property is visible to
		// everything running in this JVM.
		System.setProperty("com.ibm.bi.logging.glug.hint.isready", "true");
	}
}
