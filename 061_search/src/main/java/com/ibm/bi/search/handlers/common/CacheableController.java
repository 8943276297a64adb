package com.ibm.bi.search.handlers.common;

import java.util.Date;

/**
 * Supplies a resource's last modified date so a handler can answer conditional requests with 304
 * or 412.
 */
public interface CacheableController {

    /**
     * Get the last modified date of the named resource - for cache management
     */
    Date getLastModified(String id);
}
