package com.ibm.bi.admin.commons.utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides logger class and methods
 *
 */
public class AdminLoggerFactory {

    /**
     * Factory method to get an AdminLogger.
     *
     * @param clazz
     *            The class to pass to the underlying logger.
     * @return logger
     */
    public static AdminLogger getLogger(Class<?> clazz)
    {
        // Each call wraps a new AdminLogger around the SLF4J logger named after clazz.
        Logger logger = LoggerFactory.getLogger(clazz);        
        return new AdminLogger(logger);
    }
}
