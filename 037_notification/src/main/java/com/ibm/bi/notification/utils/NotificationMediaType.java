/*
 * Declares the vendor JSON media types for notifications and for notification state, each as a
 * string for annotations and as a matching MediaType object.
 */
package com.ibm.bi.notification.utils;

import javax.ws.rs.core.MediaType;

public class NotificationMediaType extends MediaType {
	
	public static final String APPLICATION_NOTIFICATION = "application/vnd.ibm.bi.notification+json";
	/**
	 * Each MediaType must be kept in step with the string above it by hand.
	 */
	public static final MediaType APPLICATION_NOTIFICATION_TYPE = new MediaType("application", "vnd.ibm.bi.notification+json");

	public static final String APPLICATION_NOTIFICATION_STATE = "application/vnd.ibm.bi.notification-state+json";
	public static final MediaType APPLICATION_NOTIFICATION_STATE_TYPE = new MediaType("application", "vnd.ibm.bi.notification-state+json");

}
