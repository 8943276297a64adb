/*
 * Parses a cookie value into a passport ID, version, logging flag, generation and logon flag, and
 * reads one-character flags from the start of the passport ID. A value whose fourth character is
 * ':' is taken whole as the passport ID, with generation 1. Any other value is decoded from a
 * Base64 variant and split on ';' into positional fields. Fields that are not present keep their
 * defaults: version 0, generation 0, both booleans true and a null passport ID.
 */
package com.ibm.bi.soap.services;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CAMCookie {

    private static final Logger LOGGER = LoggerFactory.getLogger(CAMCookie.class);
    private static final String	DELIMITER = ";";
    private static final String FLAG_SET = "1";

    private static final int PID_HEADER_SIZE = 4;
    // character 0 is used for a flag to indicate if CAM namespaces are configured
    private static final int PID_HEADER_NAMESPACES_CONFIGURED_FLAG_START = 0;
    private static final int PID_HEADER_NAMESPACES_CONFIGURED_FLAG_END = 1;

    // character 1 is used for a flag to indicate if CAM anonymous is configured
    private static final int PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_START = 1;
    private static final int PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_END = 2;

    private static final int PID_HEADER_NAMED_USER_FLAG_START = 2;
    private static final int PID_HEADER_NAMED_USER_FLAG_END = 3;

    private static final int COOKIE_VERSION_POSITION = 0;
    private static final int COOKIE_PASSPORT_ID_POSITION = 1;
    private static final int COOKIE_LOGGING_ENABLED_POSITION = 2;
    private static final int COOKIE_PASSPORT_GENERATION_POSITION = 3;
    private static final int COOKIE_CAN_CALL_LOGON_POSITION = 4;
	
	private String passportID;
	private int version = 0;
	private boolean loggingEnabled = true;
	private int generation = 0;
	private boolean canUserLogon = true;
	
	private CAMCookie(String theCookieValue) {
		passportID = null;
		
		// Null values and values of four characters or fewer leave every field at its default.
		if (theCookieValue == null || theCookieValue.length() <= PID_HEADER_SIZE) {
			return;
		}
		// The length check above guarantees index 3 exists.
		if (theCookieValue.charAt(3) == ':') {
			// dont have to decode, just a pid 1:id
			passportID = theCookieValue;
			this.generation = 1;
		} else {
			String substring = null;
			String decodedCookieValue = null;
			int elementNumber = 0;
			
			try {
				// These replacements map the cookie's alphabet back to standard Base64 ('_' to
				// '=', '*' to '+', '-' to '/'). Invalid input is logged and treated as empty, so
				// the defaults stay.
				String base64Cookie = theCookieValue.replace('_', '=').replace('*', '+').replace('-', '/');
	            byte[] decodedCookieBytes = Base64.getDecoder().decode(base64Cookie);
	            decodedCookieValue = new String(decodedCookieBytes, "utf-8");
				
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				LOGGER.error(e.getMessage());
				decodedCookieValue = "";
			}
			
			int startPos = 0;
			// Without any ';' the loop is skipped. Only fields terminated by ';' are read, so
			// "2;pid;0;5;1;" sets version 2, ID "pid", logging off, generation 5 and logon
			// allowed, while "2;pid" sets only the version.
			int tokenLocation = decodedCookieValue.indexOf(DELIMITER, startPos);
			
			while (tokenLocation != -1 && startPos < decodedCookieValue.length()) {
				tokenLocation = decodedCookieValue.indexOf(DELIMITER, startPos);
				if (tokenLocation == -1) {
					break;
				}
				substring = decodedCookieValue.substring(startPos, tokenLocation);				
				startPos = tokenLocation + DELIMITER.length();
				
				switch (elementNumber) {
				case COOKIE_VERSION_POSITION:
					// A non-numeric field makes parseInt throw NumberFormatException, which this
					// constructor does not catch, so it propagates out of createCookie.
					this.version = Integer.parseInt(substring);
					break;
				case COOKIE_PASSPORT_ID_POSITION:
					this.passportID = substring;
					break;
				case COOKIE_LOGGING_ENABLED_POSITION:
					this.loggingEnabled = substring.equals(FLAG_SET);
					break;
				case COOKIE_PASSPORT_GENERATION_POSITION:
					this.generation = Integer.parseInt(substring);
					break;
				case COOKIE_CAN_CALL_LOGON_POSITION:
					this.canUserLogon = substring.equals(FLAG_SET);
					break;
				default:
					break;
				}
				elementNumber++;
			}
		}
	}
	
	public static CAMCookie createCookie(String theCookieValue) {		
		return new CAMCookie(theCookieValue);
	}
	
	/**
	 * Character 0 of the passport ID is the flag, read only when the ID is longer than four
	 * characters; otherwise the result is false.
	 */
	public boolean areCamNamespacesConfigured() {
		boolean retval = false;
		if (getPassportID() != null && getPassportID().length() > PID_HEADER_SIZE) {
			String flagBit = getPassportID().substring(
					PID_HEADER_NAMESPACES_CONFIGURED_FLAG_START,
					PID_HEADER_NAMESPACES_CONFIGURED_FLAG_END);
			retval = flagBit.equals(FLAG_SET); 
		}
		return retval;
	}
	
	public boolean canCurrentUserCallLogon() {
		return this.canUserLogon;
	}
	
	public int getPassportGeneration() {
		return this.generation;
	}
	
	public String getPassportID() {
		return passportID;
	}

	public int getVersion() {
		return this.version;
	}

	public boolean isCamConfiguredForAnonymous() {
		boolean retval = false;
		if (getPassportID() != null && getPassportID().length() > PID_HEADER_SIZE) {
			String flagBit = getPassportID().substring(
					PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_START,
					PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_END);
			retval = flagBit.equals(FLAG_SET); 
		}
		return retval;
	}

	/**
	 * Character 2 equal to "1" means a named user, and any other character means anonymous. A null
	 * or short passport ID returns false.
	 */
	public boolean isCurrentUserAnonymous() {
		boolean retval = false;
		if (getPassportID() != null && getPassportID().length() > PID_HEADER_SIZE) {
			String flagBit = getPassportID().substring(
					PID_HEADER_NAMED_USER_FLAG_START,
					PID_HEADER_NAMED_USER_FLAG_END);
			retval = flagBit.equals(FLAG_SET) ? false : true; 
		}
		return retval;
	}

	public boolean isLoggingEnabled() {
		return this.loggingEnabled;
	}
}
