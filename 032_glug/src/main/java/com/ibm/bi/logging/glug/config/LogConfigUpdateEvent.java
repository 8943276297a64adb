package com.ibm.bi.logging.glug.config;

/**
 * An event generated via guava eventbus to announce that the 
 * logging configuration has been updated.
 *
 */
public class LogConfigUpdateEvent {

}
