package com.ibm.bi.admin.commons.utilities;

import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.platform.commons.messages.MessageUtil;
import com.ibm.bi.soap.services.BiBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.json.JSONObject;

public class Utils {
	// context root path jndi name
	private static final String CONTEXT_ROOT_JNDI_NAME = "contextRoot";

	private static final AdminLogger logger = AdminLoggerFactory
			.getLogger(Utils.class);

	/**
	 * read from stream and return a byte array
	 * 
	 * @param stream
	 *            The InputStream to read from.
	 * @return byte[] the outputStream byte array
	 * @throws IOException
	 * 
	 */
	public static byte[] readFromStream(InputStream stream) throws IOException {
		// The caller owns the stream; it is read to the end but not closed here.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		int wasRead = 0;
		// Loops until read returns -1; a zero-byte read is skipped, and an empty stream yields an
		// empty array.
		do {
			wasRead = stream.read(buffer);
			if (wasRead > 0) {
				baos.write(buffer, 0, wasRead);
			}
		} while (wasRead > -1);
		return baos.toByteArray();
	}

	/**
	 * Gets the utf8string from bytes.
	 * 
	 * @param content
	 *            the content
	 * @return the utf8string from bytes
	 * @throws UnsupportedEncodingException
	 *             the unsupported encoding exception
	 */
	public static String getUtf8StringFromBytes(byte[] content)
			throws UnsupportedEncodingException {
		return new String(content, "UTF-8");
	}

	/**
	 * get folder from the jndi
	 * 
	 * @param configPara
	 *            the name to look up
	 * @param defaultValue
	 *            the default value of the resource
	 * @return the folder instance
	 */
	public static File getConfigParameterAsFile(String configPara,
			String defaultValue) {
		try {
			InitialContext context = new InitialContext();
			// The JNDI value is used as a path via toString(); no check that it exists.
			String contextRoot = context.lookup(configPara).toString();
			logger.debug("The path defines in adminSchemaConfig.xml is: "
					+ contextRoot);
			return new File(contextRoot);
		} catch (NamingException ex) {
			// Lookup failed: resolve defaultValue against the parent of the JVM working directory.
			File currentDir = null;
			currentDir = new File("").getAbsoluteFile();
			File contextRoot = currentDir.getParentFile();
			logger.debug("The default relative path of is: " + contextRoot);
			return new File(contextRoot, defaultValue);
		}
	}

	public static File getContextRoot() {
		return getConfigParameterAsFile(CONTEXT_ROOT_JNDI_NAME, "");
	}

	/**
	 * Get the current user time zone id and locale based on the current servlet
	 * request.
	 * 
	 * @param request
	 *            the current servlet request. It is used to identify the BIBus
	 *            in user context.
	 * @return An array of String. The first element is the current user's time
	 *         zone id, the second element is the current user's locale.
	 */
	public static String[] getCurrentuserTimeZoneAndLocale(
			HttpServletRequest request) {
		// If the query returns nothing, both elements stay null; the defaults below apply only
		// when an account row exists.
		String[] userTimeZoneandLocale = new String[2];
		try {
			BiBus biBus = BiBusUtils.getBiBus(request);
			// Reads timeZoneID and contentLocale of the "~" object; only the first result is used.
			List<?> retData = biBus.contentManager.query("~", new JsonArray(
					new Object[] { "timeZoneID", "contentLocale" }), null, null);
			if (retData != null && !retData.isEmpty()) {
				JSONObject accountInfo = new JSONObject(retData.get(0));
				userTimeZoneandLocale[0] = accountInfo.optString("timeZoneID");
				if (userTimeZoneandLocale[0] == null
						|| userTimeZoneandLocale[0].isEmpty())
					userTimeZoneandLocale[0] = TimeZone.getDefault().getID();
				userTimeZoneandLocale[1] = accountInfo
						.optString("contentLocale");
				if (userTimeZoneandLocale[1] == null
						|| userTimeZoneandLocale[1].isEmpty())
					userTimeZoneandLocale[1] = Locale.getDefault().toString();
			}
			return userTimeZoneandLocale;
		} catch (Exception ex) {
			// Every failure, including bus creation, is wrapped in AdminException.
			throw new AdminException(ex);
		}
	}

	/**
	 * Format the UTC date to the date string format based on the time zone id
	 * and locale.
	 * 
	 * @param utcDate
	 *            A date string in UTC timezone
	 * @param timezoneId
	 *            The time zone id to format date.
	 * @param locale
	 *            The locale to format date.
	 * @return A formatted date string in given time zone and locale.
	 */
	public static String formatDateFromUTC(String utcDate, String timezoneId,
			String locale) {
		// Empty input gives ""; a null utcDate throws NullPointerException.
		if (utcDate.length() == 0)
			return "";
		String dateTimePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		Locale oLocale = new Locale(locale);
		// Input is parsed as GMT, then rendered in the target zone with the same pattern, e.g.
		// 12:00:00.000 becomes 07:00:00.000 for a zone five hours behind.
		Date oDate = parseDateTime(utcDate, dateTimePattern,
				"GMT");
		SimpleDateFormat outDateFormat = new SimpleDateFormat(dateTimePattern,
				oLocale);
		// TimeZone.getTimeZone returns GMT for an unknown ID, so a bad timezoneId does not fail.
		outDateFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
		try{
			return outDateFormat.format(oDate);
		}catch(IllegalArgumentException e){
			throw new AdminException(e);
		}
	}

	/**
	 * Parse a date string based on the given date format and time zone
	 * 
	 * @param sDate
	 *            The date string used to parse
	 * @param pattern
	 *            the date format to parse
	 * @param timeZone
	 *            the time zone id to parse
	 * @return The Date parsed from the date string content
	 */
	private static Date parseDateTime(String sDate, String pattern,
			String timeZone) {
		// A new SimpleDateFormat per call, because instances are not thread-safe.
		SimpleDateFormat informat = new SimpleDateFormat(pattern);
		informat.setTimeZone(TimeZone.getTimeZone(timeZone));
		Date retDate = null;
		try {
			retDate = informat.parse(sDate);
		} catch (Exception ex) {
			// Parse errors surface as AdminException, not ParseException.
			throw new AdminException(ex);
		}
		return retDate;
	}

	/**
	 * get the content defaultName property.
	 * 
	 * @param request
	 *            the HttpServletRequest, used to get BiBus information
	 * @param searchPath
	 *            the path for the content to do query
	 * @return the default name of this content, the unavailable string if it
	 *         has none, or "" if searchPath is null.
	 */
	public static String getOwnerDefaultName(HttpServletRequest request,
			String searchPath) {
		// The unavailable text is resolved even when searchPath is null and unused.
		String ownerNameUnavailable = getOwnerDefaultNameAsUnavailable(request);
		String defaultName = "";
		// A null searchPath returns "" without contacting the bus.
		if (searchPath != null) {
			try {
				BiBus biBus = BiBusUtils.getBiBus(request);
				List<?> retData = biBus.contentManager
						.query(
								searchPath,
								new JsonArray(new Object[] { "defaultName" }),
								null,
								null);
				if (retData != null && !retData.isEmpty()) {
					JSONObject accountInfo = new JSONObject(retData.get(0));
					defaultName = accountInfo.optString("defaultName");
					// An empty result or a blank defaultName both give the localized unavailable
					// text.
					if (defaultName == null || defaultName.isEmpty())
						defaultName = ownerNameUnavailable;
				} else
					defaultName = ownerNameUnavailable;
			} catch (Exception ex) {
				throw new AdminException(ex);
			}
		}
		return defaultName;
	}

	/**
	 * get unavailable string to set in defaultname property when there is no
	 * default name valid value
	 * 
	 * @param request
	 *            the HttpServletRequest, used to get locale
	 * @return the unavailable string
	 */
	public static String getOwnerDefaultNameAsUnavailable(
			HttpServletRequest request) {
		// A null request passes a null locale to MessageUtil.
		return MessageUtil.getMessage(
				(request != null) ? request.getLocale() : null,
				AdminCommonMessageKeys.UNAVAILABLE);
	}

	/**
	 * get none string to set in defaultname property when there is no one in
	 * this role
	 * 
	 * @param request
	 *            the HttpServletRequest, used to get locale
	 * @return the none string
	 */
	public static String getOwnerDefaultNameAsNone(HttpServletRequest request) {
		return MessageUtil.getMessage(
				(request != null) ? request.getLocale() : null,
				AdminCommonMessageKeys.NONE);
	}

	/**
	 * set value for a final field
	 * 
	 * @param obj
	 *            the object this field is in
	 * @param fieldName
	 *            the final field's name
	 * @param fieldValue
	 *            the final field's value
	 * @throws Exception
	 */
	public static void setFinalField(Object obj, String fieldName,
			Object fieldValue) throws Exception {
		// getField finds only public fields, inherited ones included.
		Field field = obj.getClass().getField(fieldName);
		field.setAccessible(true);

		// Clears the FINAL bit on this Field object so that set below does not reject the write.
		Field modifiersField = Field.class.getDeclaredField("modifiers");
		modifiersField.setAccessible(true);
		modifiersField.setInt(field, field.getModifiers()
				& ~Modifier.FINAL);

		field.set(obj, fieldValue);
	}

	/**
	 * 
	 * @param criteria
	 *            the criteria string
	 * @return
	 * @throws Exception
	 */
	public static Object string2Json(String criteria) throws Exception {
		return new JsonParser().parse(new StringReader(criteria));
	}

	/**
	 * query options builder for queries regarding user/owner resolving
	 * 
	 * @param refPropName
	 *            the reference property name
	 * @param properties
	 *            the properties to be resolved
	 * @return query options with ref props
	 */
	public static Map buildQUeryOptionsWithRefProps(String refPropName,
			String... properties) {
		JsonArray propValues = new JsonArray();
		// With no properties the "properties" array is empty.
		for (String props : properties)
			propValues.add(props);
		JsonArray refProps = Utils.addRefProp(refPropName, propValues);
		// E.g. ("owner", "defaultName") gives
		// {"refProps":[{"refPropName":"owner","properties":["defaultName"]}]}.
		Map options = DefaultJsonFactory.instance.createObject();
		options.put("refProps", refProps);
		return options;
	}

	/**
	 * add reference property
	 * 
	 * @param key
	 *            the reference property name
	 * @param props
	 *            the properties array to add
	 * @return the ref props json array
	 */
	public static JsonArray addRefProp(String key, JsonArray props) {
		// Always a one-element array holding a single {refPropName, properties} entry.
		JsonArray refProps = new JsonArray();
		JsonObject newRefProp = new JsonObject();
		newRefProp.put("refPropName", key);
		newRefProp.put("properties", props);
		refProps.add(newRefProp);
		return refProps;
	}

}
