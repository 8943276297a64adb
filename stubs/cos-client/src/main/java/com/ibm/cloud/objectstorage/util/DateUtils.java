/*
 * Stand-in for the cloud object storage client: HTTP date parsing.
 */
package com.ibm.cloud.objectstorage.util;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateUtils {

	/** Parses an RFC 822 (HTTP) date such as "Tue, 3 Jun 2008 11:05:30 GMT". */
	public static Date parseRFC822Date(String dateString) {
		return Date.from(ZonedDateTime.parse(dateString.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
	}
}
