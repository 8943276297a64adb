/*
 * Wraps slf4j so code can log through static calls that take either a Class or any object to pick
 * the logger. Every logging method first asks the resolved logger whether its level is enabled,
 * and only then resolves the logger again and writes, so a disabled level never reaches the slf4j
 * write call. Error, warn, trace, debug and info each have plain-message, format-with-arguments
 * and message-with-throwable forms, and errorExceptionStack logs a throwable under its own
 * message. The class holds no state.
 */
package com.ibm.bi.platform.synchromesh.core.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class for the synchromesh library that wraps the slf4j logger.
 * This class also wraps all the consistency logging checking.
 */
public class LogAdapter
{
    /**
     * Private so the class is used only through its static methods.
     */
    private LogAdapter()
    {
        // private constructor
    }

    /**
     * @param loggerClazz - an object will be passed to this method, which be used to instantiate the logger. In case one
     * does not want to pass in a class, as an abstraction, it can pass in an object and we will get the class of that.
     * @return a logger for loggerClazz if it is a class, otherwise a logger for the class of the given object.
     */
    private static Logger getLoggerInst( Object loggerClazz )
    {
        // A Class argument names the logger directly, so passing SynchromeshConfig.class or an
        // instance of SynchromeshConfig yields the logger for the same class.
        if( loggerClazz instanceof Class<?> )
        {
            return LoggerFactory.getLogger( (Class<?>) loggerClazz );
        }
        // A null argument fails the instanceof test and then throws NullPointerException here at
        // getClass().
        return LoggerFactory.getLogger( loggerClazz.getClass() );
    }

    /**
     * The error and warn checks are private, while the info, debug and trace checks are public and
     * let callers test a level before building a message.
     */
    private static boolean isErrorEnabled( Object loggerClazz )
    {
        return getLoggerInst( loggerClazz ).isErrorEnabled();
    }

    private static boolean isWarnEnabled( Object loggerClazz )
    {
        return getLoggerInst( loggerClazz ).isWarnEnabled();
    }

    public static boolean isInfoEnabled( Object loggerClazz )
    {
        return getLoggerInst( loggerClazz ).isInfoEnabled();
    }

    public static boolean isDebugEnabled( Object loggerClazz )
    {
        return getLoggerInst( loggerClazz ).isDebugEnabled();
    }

    public static boolean isTraceEnabled( Object loggerClazz )
    {
        return getLoggerInst( loggerClazz ).isTraceEnabled();
    }

    public static void error( Object loggerClazz,
                              String msg )
    {
        // The enabled check and the write each call getLoggerInst, so the logger is looked up
        // twice per written message and both lookups must pick the same logger.
        if( isErrorEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).error( msg );
        }
    }

    /**
     * slf4j fills the {} placeholders in format from argArray, and when the last element is a
     * Throwable it logs that element as the exception.
     */
    public static void error( Object loggerClazz,
                              String format,
                              Object... argArray )
    {
        if( isErrorEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).error( format, argArray );
        }
    }

    /**
     * A call such as error(obj, "text", ex) with a Throwable third argument resolves to this
     * overload rather than the varargs one, because Java prefers a fixed-arity match.
     */
    public static void error( Object loggerClazz,
                              String msg,
                              Throwable t )
    {
        if( isErrorEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).error( msg, t );
        }
    }

    public static void warn( Object loggerClazz,
                             String msg )
    {
        if( isWarnEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).warn( msg );
        }
    }

    public static void warn( Object loggerClazz,
                             String format,
                             Object... argArray )
    {
        if( isWarnEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).warn( format, argArray );
        }
    }

    public static void warn( Object loggerClazz,
                             String msg,
                             Throwable t )
    {
        if( isWarnEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).warn( msg, t );
        }
    }

    public static void trace( Object loggerClazz,
                              String msg )
    {
        if( isTraceEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).trace( msg );
        }
    }

    public static void trace( Object loggerClazz,
                              String format,
                              Object... argArray )
    {
        if( isTraceEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).trace( format, argArray );
        }
    }

    public static void trace( Object loggerClazz,
                              String msg,
                              Throwable t )
    {
        if( isTraceEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).trace( msg, t );
        }
    }

    public static void debug( Object loggerClazz,
                              String msg )
    {
        if( isDebugEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).debug( msg );
        }
    }

    public static void debug( Object loggerClazz,
                              String format,
                              Object... argArray )
    {
        if( isDebugEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).debug( format, argArray );
        }
    }

    /**
     * The throwable's own localized message becomes the log text, with the stack trace attached; t
     * must not be null once error is enabled, since getLocalizedMessage is called on it.
     */
    public static void errorExceptionStack( Object loggerClazz,
                                            Throwable t )
    {
        if( isErrorEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).error( t.getLocalizedMessage(), t );
        }
    }

    /**
     * Unlike errorExceptionStack, the log text here comes from the caller, and the throwable only
     * supplies the stack trace.
     */
    public static void debug( Object loggerClazz,
                              String msg,
                              Throwable t )
    {
        if( isDebugEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).debug( msg, t );
        }
    }

    public static void info( Object loggerClazz,
                             String msg )
    {
        if( isInfoEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).info( msg );
        }
    }

    public static void info( Object loggerClazz,
                             String format,
                             Object... argArray )
    {
        if( isInfoEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).info( format, argArray );
        }
    }

    public static void info( Object loggerClazz,
                             String msg,
                             Throwable t )
    {
        if( isInfoEnabled( loggerClazz ) )
        {
            getLoggerInst( loggerClazz ).info( msg, t );
        }
    }

}
