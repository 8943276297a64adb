package com.ibm.bi.predict.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;

public class LocaleUtil {

	private static final Logger LOGGER = PredictLoggerFactory.getLogger(LocaleUtil.class);

	private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
	private static final String CRN = "CRN";
	private static final String PRODUCT_LOCALE = "productLocale";

	private LocaleUtil() {
	}

	/**
	 * The CRN cookie wins when present, then the first Accept-Language entry, then English. If the
	 * CRN cookie exists but has no productLocale, the result is English and Accept-Language is not
	 * consulted.
	 */
	public static Locale getLocale(final HttpHeaders httpHeaders) {
		final Map<String, Cookie> cookies = httpHeaders.getCookies();

		final Optional<Locale> userLocale = cookies.containsKey(CRN)
				? getLocaleFromCookie(cookies.get(CRN))
				: getLocaleFromAcceptableLanguages(httpHeaders);

		return userLocale.orElse(DEFAULT_LOCALE);
	}

	private static Optional<Locale> getLocaleFromCookie(Cookie cookie) {

		try {
			// The cookie value is URL-decoded and then read as "&"-separated key=value pairs. For
			// example, "a=1&productLocale=fr-CA" gives fr-CA.
			String cookieString = URLDecoder.decode(cookie.getValue(), StandardCharsets.UTF_8.name());
			final Map<String, String> parsed = parseCookieString(cookieString);

			return Optional.ofNullable(stringToLocale(parsed.get(PRODUCT_LOCALE)));
		} catch (UnsupportedEncodingException e) {
			LOGGER.debug("Failed getting locale from cookie, using default", e);
			return Optional.of(DEFAULT_LOCALE); 
		}

	}

	private static Optional<Locale> getLocaleFromAcceptableLanguages(HttpHeaders httpHeaders) {

		List<Locale> locales = httpHeaders.getAcceptableLanguages();

		if (locales.isEmpty()) {
			return Optional.empty();
		}

		// Only the language of the top entry is kept, so fr-CA becomes fr and any region is
		// dropped.
		return Optional.of(stringToLocale(locales.get(0).getLanguage()));
	}

	/**
	 * A pair without "=" throws ArrayIndexOutOfBoundsException, and a repeated key throws
	 * IllegalStateException from toMap. Neither is caught on this path. In "a=b=c" the value is
	 * "b".
	 */
	private static Map<String, String> parseCookieString(String cookieString) {
		return Pattern.compile("&")
				.splitAsStream(cookieString)
				.map(c -> c.split("="))
				.collect(Collectors.toMap(s -> s[0], s -> s[1]));
	}

	private static Locale stringToLocale(String localeString) {
		if (localeString == null) {
			return null;
		}
		// Expects a hyphen-separated BCP 47 tag such as "fr-CA".
		return Locale.forLanguageTag(localeString);
	}
}
