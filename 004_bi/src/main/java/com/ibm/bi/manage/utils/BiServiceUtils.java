package com.ibm.bi.manage.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class that contains common utility methods
 *
 */
public class BiServiceUtils {
	
	private static Logger logger = LoggerFactory.getLogger(BiServiceUtils.class);
	
	/**
	 * Escapes HTML characters in the specified string, replaces line breaks and tabs with "_"
	 * and removes backslashes
	 * 
	 * @param userInput                   User input as string
	 * @return - {String}                 The escaped string
	 */
	public static String sanitize(String userInput) {
		if (userInput == null) {
			return null;
		}
		
		// The extra replacements run after escapeHtml so the ampersands they add are not escaped a
		// second time. Line breaks and tabs are replaced first, so they never reach the escaper.
		return StringEscapeUtils.escapeHtml(userInput.replaceAll("[\n\r\t]", "_")).replace("\\", "")
				.replace("'", "&#39;")
				.replace("{", "&#123;")
				.replace("}", "&#125;");
	}
	
	public static void logInternalErrorException(Logger logger, String methodName, Exception e) {
		if(logger.isErrorEnabled()) {
			logger.error("\n#{}:\nexception={}\nmessage={}",
							methodName,
							e.getClass().getName(),
							e.getMessage());
		}
	}
	
	public static void secondaryRequestDebugMsg(Logger logger, String methodName, String primaryRequest, String options) {
		if (logger.isDebugEnabled()) {
			logger.debug("\n#{}:\nprimaryRequest={}\noptions={}",
							methodName,
							primaryRequest,
							options);
		}
	}
	
	/**
	 * Joins values in the specified list together with "|" as a delimiter, URL-encodes the joined string, then
	 * restores "|" as the delimiter. Encoded backslashes are removed from the result.
	 * If the string cannot be URL-encoded, the joined string is returned unencoded.
	 * 
	 * @param valueList                   List whose values will be joined|URL-encoded
	 * @return - {String}                 The joined|encoded String
	 */
	public static String encodeQueryParam(List<String> valueList) {
		String valueString = String.join("|", valueList);
		String queryParam;
		try {
			queryParam = URLEncoder.encode(valueString, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			logger.error("#compressTracking: could not URL-encode trackingInfo:\n{}", valueString);
			return valueString;
		}
		
		// Restore the delimiter and drop encoded backslashes. Example: ["a b", "c\d"] joins to "a
		// b|c\d", encodes to "a+b%7Cc%5Cd", and returns "a+b|cd". A "|" inside a value can no
		// longer be told apart from the delimiter.
		return queryParam.replace("%5C", "")
				.replace("%7C", "|");
	}
	
	private BiServiceUtils() {
		
	}

}
