/*
 * Wraps an SLF4J Logger so every message or format string gets the "Admin: " prefix before it is
 * passed on, while arguments and throwables go through unchanged. Each logging method first asks
 * the wrapped logger whether its level is enabled, and builds no prefixed string when it is not.
 * All five levels offer the same five overloads: a plain message, one or two arguments, an
 * argument array, and a throwable.
 */
package com.ibm.bi.admin.commons.utilities;

import org.slf4j.Logger;

public final class AdminLogger
{
    /**
     * prefix for log messages
     */
    final static String LOG_MSG_PREFIX = "Admin: ";

    /**
     * Set once in the constructor and never replaced; every level check and write goes to it.
     */
    private Logger logger;

    public AdminLogger(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Single access point for the wrapped logger; every method goes through it.
     */
    private Logger getLoggerInst()
    {
        return logger;
    }

    /**
     * Example: "user {} added" becomes "Admin: user {} added"; the prefix contains no {}, so SLF4J
     * placeholders keep their order.
     */
    private String formatMsg(String msg)
    {
        return LOG_MSG_PREFIX + msg;
    }

    public boolean isErrorEnabled()
    {
        return getLoggerInst().isErrorEnabled();
    }

    public boolean isWarnEnabled()
    {
        return getLoggerInst().isWarnEnabled();
    }

    public boolean isInfoEnabled()
    {
        return getLoggerInst().isInfoEnabled();
    }

    public boolean isDebugEnabled()
    {
        return getLoggerInst().isDebugEnabled();
    }

    public boolean isTraceEnabled()
    {
        return getLoggerInst().isTraceEnabled();
    }

    /**
     * Error-level overloads; the enabled check skips the string concatenation when error logging
     * is off.
     */
    public void error(String msg)
    {
        if (isErrorEnabled())
        {
            getLoggerInst().error(formatMsg(msg));
        }
    }

    /**
     * The single argument fills the first {} placeholder of the prefixed format.
     */
    public void error(String format, Object arg)
    {
        if (isErrorEnabled())
        {
            getLoggerInst().error(formatMsg(format), arg);
        }
    }

    public void error(String format, Object arg1, Object arg2)
    {
        if (isErrorEnabled())
        {
            getLoggerInst().error(formatMsg(format), arg1, arg2);
        }
    }

    /**
     * The array goes to SLF4J's varargs form, so its elements fill the {} placeholders in order.
     */
    public void error(String format, Object[] argArray)
    {
        if (isErrorEnabled())
        {
            getLoggerInst().error(formatMsg(format), argArray);
        }
    }

    /**
     * Uses SLF4J's throwable overload, so t is logged with its stack trace rather than treated as
     * a placeholder argument.
     */
    public void error(String msg, Throwable t)
    {
        if (isErrorEnabled())
        {
            getLoggerInst().error(formatMsg(msg), t);
        }
    }

    /**
     * Warn-level overloads, following the same check-then-prefix pattern as error.
     */
    public void warn(String msg)
    {
        if (isWarnEnabled())
        {
            getLoggerInst().warn(formatMsg(msg));
        }
    }

    public void warn(String format, Object arg)
    {
        if (isWarnEnabled())
        {
            getLoggerInst().warn(formatMsg(format), arg);
        }
    }

    public void warn(String format, Object[] argArray)
    {
        if (isWarnEnabled())
        {
            getLoggerInst().warn(formatMsg(format), argArray);
        }
    }

    public void warn(String format, Object arg1, Object arg2)
    {
        if (isWarnEnabled())
        {
            getLoggerInst().warn(formatMsg(format), arg1, arg2);
        }
    }

    public void warn(String msg, Throwable t)
    {
        if (isWarnEnabled())
        {
            getLoggerInst().warn(formatMsg(msg), t);
        }
    }

    /**
     * Trace-level overloads, following the same pattern.
     */
    public void trace(String msg)
    {
        if (isTraceEnabled())
        {
            getLoggerInst().trace(formatMsg(msg));
        }
    }

    public void trace(String format, Object arg)
    {
        if (isTraceEnabled())
        {
            getLoggerInst().trace(formatMsg(format), arg);
        }
    }

    public void trace(String format, Object[] argArray)
    {
        if (isTraceEnabled())
        {
            getLoggerInst().trace(formatMsg(format), argArray);
        }
    }

    public void trace(String format, Object arg1, Object arg2)
    {
        if (isTraceEnabled())
        {
            getLoggerInst().trace(formatMsg(format), arg1, arg2);
        }
    }

    public void trace(String msg, Throwable t)
    {
        if (isTraceEnabled())
        {
            getLoggerInst().trace(formatMsg(msg), t);
        }
    }

    /**
     * Debug-level overloads, following the same pattern.
     */
    public void debug(String msg)
    {
        if (isDebugEnabled())
        {
            getLoggerInst().debug(formatMsg(msg));
        }
    }

    public void debug(String format, Object arg)
    {
        if (isDebugEnabled())
        {
            getLoggerInst().debug(formatMsg(format), arg);
        }
    }

    public void debug(String format, Object arg1, Object arg2)
    {
        if (isDebugEnabled())
        {
            getLoggerInst().debug(formatMsg(format), arg1, arg2);
        }
    }

    public void debug(String format, Object[] argArray)
    {
        if (isDebugEnabled())
        {
            getLoggerInst().debug(formatMsg(format), argArray);
        }
    }

    public void debug(String msg, Throwable t)
    {
        if (isDebugEnabled())
        {
            getLoggerInst().debug(formatMsg(msg), t);
        }
    }

    /**
     * Info-level overloads, following the same pattern.
     */
    public void info(String msg)
    {
        if (isInfoEnabled())
        {
            getLoggerInst().info(formatMsg(msg));
        }
    }

    public void info(String format, Object arg)
    {
        if (isInfoEnabled())
        {
            getLoggerInst().info(formatMsg(format), arg);
        }
    }

    public void info(String format, Object arg1, Object arg2)
    {
        if (isInfoEnabled())
        {
            getLoggerInst().info(formatMsg(format), arg1, arg2);
        }
    }

    public void info(String format, Object[] argArray)
    {
        if (isInfoEnabled())
        {
            getLoggerInst().info(formatMsg(format), argArray);
        }
    }

    public void info(String msg, Throwable t)
    {
        if (isInfoEnabled())
        {
            getLoggerInst().info(formatMsg(msg), t);
        }
    }
}
