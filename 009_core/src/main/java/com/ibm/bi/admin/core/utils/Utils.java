/*
 * Static helpers for the admin services: they marshal JAXB objects into XML fragments, pull the
 * passport ID from the request's cam_passport cookie, and build REST paths for the subscription
 * and search endpoints. They also parse timestamps, sort a JSON array by a date field, and read a
 * page size from a request object. No mutable state is shared, and marshalling and date-parsing
 * failures are rethrown as AdminException.
 */
package com.ibm.bi.admin.core.utils;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.CAMCookie;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * Utils contains utility methods that support the services.
 */
public class Utils {
	/**
	 * Page size that getPageSize returns when the request has no "pageSize" key.
	 */
	private static final long DEFAULT_PAGESIZE = 1000;
	private Utils(){
		
	}
	public static String convertToXml(Object pojo) {
		return convertToXml(pojo, "UTF-8");
	}

	public static String convertToXml(Object pojo, String encoding) {
		String result = null;
		try {
			// The context is built per call from the runtime class, so a null pojo fails here and
			// surfaces as AdminException through the catch below.
			JAXBContext context = JAXBContext.newInstance(pojo.getClass());
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty("jaxb.formatted.output", false);
			marshaller.setProperty("jaxb.encoding", encoding);
			// Fragment mode leaves out the XML declaration, so the string can be embedded in a
			// larger document.
			marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
			StringWriter writer = new StringWriter();
			marshaller.marshal(pojo, writer);
			result = writer.toString();
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return result;
	}

	public static String getPassport(HttpServletRequest request) {
		String passportCookie = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The name is matched ignoring case, and the first matching cookie wins.
				if ("cam_passport".equalsIgnoreCase(cookie.getName())) {
					passportCookie = cookie.getValue();
					break;
				}
			}
		}
		if (passportCookie == null) {
			return null;
		}
		// CAMCookie parses the raw cookie value and only its passport ID is returned; with no
		// cookies or no matching cookie the result is null.
		return CAMCookie.createCookie(passportCookie).getPassportID();
	}

	/**
	 * Create the itemDisplayPath for the item
	 * 
	 * @param ancestors
	 *            array of its ancestors
	 * @return display path of item
	 */
	public static String getItemDisplayPath(JsonArray ancestors) {
		StringBuilder path = new StringBuilder();
		if (ancestors != null) {
			for (int j = 0; j < ancestors.size(); j++) {
				// Ancestors named "Team content" and "Sales" give "Team content > Sales"; the
				// separator is skipped after the last entry, and a null or empty array gives "".
				path.append(ancestors.getObject(j).getString("defaultName"));
				if (j != ancestors.size() - 1)
					path.append(" > ");
			}
		}
		return path.toString();
	}

	public static String getSubscriptionsPath() {
		StringBuilder path = new StringBuilder();
		path.append("/bi/v1/subscriptions/");
		return path.toString();
	}

	public static String getSearchPath(String indexId, String filter, List<String> properties, long pageSize) {
		// Passes "none" as the hide_internal value.
		return getSearchPath(indexId, filter, properties, pageSize, "none");
	}

	public static String getSearchPath(String indexId, String filter, List<String> properties, long pageSize, String scope) {
		StringBuilder path = new StringBuilder();
		// indexId and filter are appended as given, without URL encoding.
		path.append("/bi/v1/search/").append(indexId);
		path.append("?filter=").append(filter);
		if (properties != null && !properties.isEmpty()) {
			StringBuilder propQueryStr = new StringBuilder();
			propQueryStr.append("&fields=");

			// The flag marks the first property so "|" only goes between names: ["id", "name"]
			// gives "&fields=id|name".
			boolean flag = true;
			for (String property : properties) {
				if (flag) {
					propQueryStr.append(property);
					flag = false;
				} else {
					propQueryStr.append("|");
					propQueryStr.append(property);
				}
			}
			path.append(propQueryStr.toString());
		}
		path.append("&results=").append(pageSize);

		path.append("&hide_internal=");
		path.append(scope);
		path.append("&ignoreHiddenAncestor=true");
		return path.toString();

	}

	public final static String dateTimePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public final static String dateTimePattern2 = "yyyy-MM-dd'T'HH:mm:ss";

	public static Date parseDateTime(String sDate) {

		// New formatters per call, since SimpleDateFormat instances are not thread-safe. The
		// quoted 'Z' is literal text, so the first formatter is set to read the time in UTC.
		SimpleDateFormat informat = new SimpleDateFormat(dateTimePattern);
		informat.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat informat2 = new SimpleDateFormat(dateTimePattern2);
		Date retDate = null;
		try {	
			// The first pattern needs milliseconds and a literal trailing Z; a value without them
			// throws and falls through to the second pattern.
			retDate = informat.parse(sDate);
		} catch (Exception ex) {
			// fall back to the pattern without milliseconds and the trailing 'Z'
			try {
				// This formatter keeps the JVM's default time zone, so values without Z are read
				// as local time.
				retDate = informat2.parse(sDate);
			} catch (ParseException e) {
				// The exception from the first pattern is wrapped, not the one from the second.
				throw new AdminException(ex);
			}
		}
		return retDate;
	}

	/*
	 * Sorts the given JsonArray in place with java.util.Collections.sort by the date held in the given field.
	 */
	public static JsonArray sortJsonArrayByDate (JsonArray arrayToBeSorted, String jsonFieldName)
			throws IOException {
		JsonArray sorted = arrayToBeSorted;

			JsonTimeComparator pComparator = new JsonTimeComparator(jsonFieldName);
			// The sort reorders the caller's array itself, and that same instance is returned;
			// JsonTimeComparator defines the order using the given field.
			Collections.sort(sorted, pComparator );

		return sorted;
	}

	public static Long getPageSize(JsonObject requestObject) {
		Long pageSize = DEFAULT_PAGESIZE;
		// The request object must be non-null; the default applies only when the key is absent.
		if (requestObject.containsKey("pageSize")) {
			pageSize = requestObject.getLong("pageSize");
		}
		return pageSize;
	}

}
