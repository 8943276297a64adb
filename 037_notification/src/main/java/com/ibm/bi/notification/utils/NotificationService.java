/*
 * Holds the notification service's context root, version root and combined path, and builds
 * resource URLs under that path.
 */
package com.ibm.bi.notification.utils;

/**
 * Contains the root, version and path for the notification service.
 */
public final class NotificationService
{
    private static final String contextRoot = "/notification-service";
    private static final String applicationRoot = "/v1";
    /**
     * This spells out contextRoot followed by applicationRoot, so all three must change together.
     */
    private static final String path = "/notification-service/v1";
    
    public static String getContextRoot() { return contextRoot; }
    public static String getApplicationRoot() { return applicationRoot; }
    public static String getPath() { return path; }    
    public static String getPath(String resource) { return String.format("%s/%s", path, resource); }
    /**
     * For example, getPath("a", "b") gives "/notification-service/v1/a/b".
     */
    public static String getPath(String resource, String identifier) { return String.format("%s/%s/%s", path, resource, identifier); }
    
}
