/*
 * Holds the shared string keys: MDC attribute names used by the logger pattern layout, the
 * transaction header and cookie names, and the system property that marks the application as
 * ready.
 */
package com.ibm.bi.logging.glug.support;

/*
 *
 * This class defines logging attributes that are going to be used in the logger pattern layout
 *
 */
public class LoggingConstants {

	public static final String LOGGERNAME = "loggerName";
	public static final String LOGLEVEL = "logLevel";
	public static final String TIMESTAMP = "timeStamp";
	public static final String THREADID = "threadId";
	public static final String LOGMESSAGE = "logMessage";
	/**
	 * These three are the element names BITransactionHeader emits, so they become MDC keys as they
	 * are and appear as the name=value pairs in the header value.
	 */
	public static final String ROOTID = "rootId";
	public static final String PARENTID = "parentId";
	public static final String CURRENTID = "currentId";
	public static final String SESSIONID = "sessionId";
	public static final String SERVICENAME = "serviceName";
	public static final String REQUESTNAME = "requestName";
	public static final String IPADDRESS = "clientAddress";
	public static final String PORT = "clientPort";
    public static final String HOSTNAME = "hostName";            
	public static final String USERNAME = "userName";
    /**
     * The same header string also travels URL-encoded in a cookie under TRANSACTIONCOOKIENAME.
     */
    public static final String TRANSACTIONHEADERNAME = "X-CA-Transaction"; 
	public static final String TRANSACTIONCOOKIENAME = "CATransaction";
	
	public static final String LOGSESSIONID = "logSESSIONID";
	public static final String LOGSESSION = "logSESSION";

    public static final String PROCESSID = "processId";
    public static final String DISP_READY_SYSPROP = "com.ibm.bi.logging.glug.hint.isready";
}
