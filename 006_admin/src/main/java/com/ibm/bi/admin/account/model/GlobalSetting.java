/*
 * Builds locale and time zone settings for a request by decoding the cookie named CRN into
 * key-value pairs and taking the first Accept-Language entry from the headers. parseFrom builds
 * the map from the cookies first, then adds the header value, then copies four named keys into a
 * new instance; a missing key leaves its field null. A request with no cookies at all gives null
 * rather than an empty setting.
 */
package com.ibm.bi.admin.account.model;

import com.ibm.bi.admin.commons.utilities.AdminLogger;
import com.ibm.bi.admin.commons.utilities.AdminLoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * GlobalSetting for some preference settings
 *
 */
public class GlobalSetting {

	private static final AdminLogger logger = AdminLoggerFactory
            .getLogger(GlobalSetting.class);
	
	/**
	 * Using map.get("key") to get the value, such as:<br>
	 * "cus":"Sample User","lang":"en-us","lds":"1","fs":"100%","date_range":"today","product":"B69msbuzj","theme":"classicBlue","cvn":"150","ags":"1","rvb":"179","cv":"385","wcs":"b","language":"en-us"
	 * more option can refer to api /bi/v1/settings
	 */
	
	private String contentLocale; 
	private String productLocale;
	private String timeZoneID;
	private String acceptLanguage;
	
	public String getContentLocale() {
		return contentLocale;
	}
	public void setContentLocale(String contentLocale) {
		this.contentLocale = contentLocale;
	}
	public String getProductLocale() {
		return productLocale;
	}
	public void setProductLocale(String productLocale) {
		this.productLocale = productLocale;
	}
	
	public static GlobalSetting parseFrom(HttpServletRequest request) {
		final GlobalSetting setting = new GlobalSetting();
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			// Returns null, not an empty setting, so callers must check; the Accept-Language
			// header is never read in this case.
			return null;
		}
		Map<String, String> settingMap =  converCRNToMap(cookies);
		// Runs after cookie parsing, so when the header is present it overwrites any
		// acceptLanguage pair taken from the CRN cookie.
		parseAcceptLanguageFromRequestHeader(request, settingMap);
		setting.setContentLocale(settingMap.get("contentLocale"));
		setting.setProductLocale(settingMap.get("productLocale"));
		setting.setTimeZoneID(settingMap.get("timeZoneID"));
		setting.setAcceptLanguage(settingMap.get("acceptLanguage"));
		return setting;
		
	}
	
	protected static void parseAcceptLanguageFromRequestHeader(HttpServletRequest request, Map<String, String> settingMap) {
		String acceptLanguage = request.getHeader("Accept-Language");
		if (acceptLanguage == null || acceptLanguage.isEmpty()) {
			return ;
		}
		// Keeps the first comma-separated entry as it stands, with any quality suffix;
		// "en-US,en;q=0.9" gives "en-US".
		String[] languages = acceptLanguage.split(",");
		settingMap.put("acceptLanguage", languages[0]);
	}
	
	protected static Map<String, String> converCRNToMap(Cookie[] cookies) {
		Map<String, String> settingMap = new HashMap<String, String>();
		
		for (Cookie cookie : cookies) {
			// Every cookie named CRN is parsed into the same map, so a later cookie overwrites
			// keys set by an earlier one.
			if (cookie.getName().equals("CRN")) {
				try {
					String value = URLDecoder.decode(cookie.getValue(), StandardCharsets.UTF_8.name());
					
					// URL decoding runs first, so any "%2F" still left after it becomes "/": a
					// value "timeZoneID=America%252FToronto" decodes to "America%2FToronto" and is
					// stored as "America/Toronto".
					String[] properties = value.replaceAll("%2F", "/").split("&");
					for (String keyvalue : properties) {
						if (keyvalue == null || keyvalue.isEmpty()) {
							continue;
						}
						String[] pairs = keyvalue.split("=");
						// Only items that split into exactly two parts are kept, so "a=b=c" and a
						// bare "a" are dropped; "a=" is dropped as well, because split discards
						// the trailing empty string.
						if (pairs.length == 2) {
							settingMap.put(pairs[0], pairs[1]);
						}
					}
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // A malformed escape makes URLDecoder throw IllegalArgumentException before
                    // any pair of that cookie is added, so the cookie adds nothing and the loop
                    // goes on to other cookies.
                    logger.error(e.getMessage(), e);
				}
			}
		}
		return settingMap;
	}

	public String getTimeZoneID() {
		return timeZoneID;
	}

	public void setTimeZoneID(String timeZoneID) {
		this.timeZoneID = timeZoneID;
	}

	public String getAcceptLanguage() {
		return acceptLanguage;
	}

	public void setAcceptLanguage(String acceptLanguage) {
		this.acceptLanguage = acceptLanguage;
	}
}
