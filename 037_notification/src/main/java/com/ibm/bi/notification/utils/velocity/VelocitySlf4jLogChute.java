/*
 * Passes Velocity's log calls on to one slf4j logger, mapping Velocity's level ids to slf4j levels
 * in both the log and the level check.
 */
package com.ibm.bi.notification.utils.velocity;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Velocity log system that passes Velocity's log messages on to slf4j, each at its matching level.
 */
public class VelocitySlf4jLogChute implements LogChute {

    /**
     * One fixed logger name, so all Velocity output can be configured as a single category.
     */
    private static final Logger logger = LoggerFactory.getLogger("org.apache.velocity");

    @Override
    public void init(RuntimeServices rs) {
    }

    @Override
    public void log(int level, String message) {
        // Delegates with a null throwable so both log methods share one level mapping.
        log(level, message, null);
    }

    @Override
    public void log(int level, String message, Throwable t) {
        switch (level) {
        case TRACE_ID:
            logger.trace(message, t);
            break;
        case DEBUG_ID:
            logger.debug(message, t);
            break;
        case INFO_ID:
            logger.info(message, t);
            break;
        case WARN_ID:
            logger.warn(message, t);
            break;
        // Any id that is not trace, debug, info or warn, the error id included, is logged as an
        // error.
        default:
            logger.error(message, t);
            break;
        }
    }

    @Override
    public boolean isLevelEnabled(int level) {
        switch (level) {
        case TRACE_ID:
            return logger.isTraceEnabled();
        case DEBUG_ID:
            return logger.isDebugEnabled();
        case INFO_ID:
            return logger.isInfoEnabled();
        case WARN_ID:
            return logger.isWarnEnabled();
        // Mirrors the mapping in log, so the check asks about the same slf4j level the message
        // would be written at.
        default:
            return logger.isErrorEnabled();
        }
    }
}
