/*
 * Forwards Velocity LogChute callbacks to an SLF4J logger given at construction. Each method
 * switches on Velocity's level ids, inherited from LogChute, and calls the SLF4J method of the
 * same severity. The throwable overload passes the exception through unchanged. Levels outside the
 * five known ids are written at warn.
 */
package com.ibm.bi.logging.glug.internal;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.slf4j.Logger;

/**
 * Adapter to connect velocity call-back logger to slf4j.
 */
public class Slf4jLogChute implements LogChute {

    Logger logger;

    public Slf4jLogChute(Logger logger) {
        this.logger = logger;
    }
    /**
     * Nothing to set up: the logger is fixed by the constructor and RuntimeServices is not used.
     */
    @Override
    public void init(RuntimeServices rs) throws Exception {
        //nothing
    }

    @Override
    public void log(int level, String message) {

        switch (level) {
            case TRACE_ID:
                logger.trace(message);
                break;
            case DEBUG_ID:
                logger.debug(message);
                break;
            case INFO_ID:
                logger.info(message);
                break;
            case WARN_ID:
                logger.warn(message);
                break;
            case ERROR_ID:
                logger.error(message);
                break;
            default:
                logger.warn(message);
                break;
        }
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
            case ERROR_ID:
                logger.error(message, t);
                break;
            default:
                logger.warn(message, t);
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
            case ERROR_ID:
                return  logger.isErrorEnabled();
            default:
                // Unknown level ids report false here even though both log methods write them at
                // warn, so a caller that checks first skips them.
                return false;
        }


    }
}
