package com.ibm.bi.predict.sa.execution.api.messagesgenerator;

import com.ibm.bi.predict.messages.NoValueReplacement;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.impl.types.CategoryName;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Shared helpers for the message generators. Bundle keys are built as type plus "_SHORT" or
 * "_LONG".
 */
public class MessagesGeneratorCommon {

	public static final String AVERAGE = "AVERAGE";

	public static final String MEANINGFUL_DIFFERENCES = "MEANINGFUL_DIFFERENCES";

	public static final String PREDICTIVE_STRENGTH = "PREDICTIVE_STRENGTH";

	public static final String FIT_LINE = "FIT_LINE";

	public static final String MODE = "MODE";
	public static final String MODENONE = "MODENONE";
	public static final String MODE2 = "MODE2";
	public static final String MODE3 = "MODE3";
	public static final String MODEN = "MODEN";
	public static final String MODEALL = "MODEALL";

	public static final String TIME_SERIES = "TIME_SERIES";
	/**
	 * Locale variant that keeps span markup in long messages instead of stripping it.
	 */
	private static final String NLT = "NLT";


	static final String BUNDLE_NAME = "Predict_Smart_Annotations";

	private static final String NO_VALUE_KEY = "NO_VALUE";

	/**
	 * Any percent value less than this is too small to render as percent normally (eg < 1%)
	 */
	private static final double SMALL_PERCENT_VALUE = 0.01; // 1% as double

	/**
	 * The minimum precision to use when formatting the percent and a percent value < SMALL_PERCENT_VALUE
	 */
	private static final int MIN_PERCENT_PRECISION = 2;

	/**
	 * The maximum precision to use when formatting the percent and a percent value < SMALL_PERCENT_VALUE
	 */
	private static final int MAX_PERCENT_PRECISION = 4;

	private MessagesGeneratorCommon() {
		// Hidden constructor
	}

	/**
	 * Handles NO_VALUE on all categories.
	 *
	 * @param catNames
	 * @param messageBundle
	 * @return replaces all NO_VALUE.
	 */
	public static List<String> getCategoryNames(final List<String> catNames, final MessageService.MessageBundle messageBundle) {
		return catNames.stream().map(s-> getCategoryName(s, messageBundle)).collect(Collectors.toList());
	}

	/**
	 * Handles NO_VALUE in a single category
	 *
	 * @param catName to map
	 * @param messageBundle
	 * @return mapped name
	 */
	public static String getCategoryName(final String catName, final MessageService.MessageBundle messageBundle) {
		// The NO_VALUE text is looked up from the bundle on every call, so the replacement is
		// localized.
		final String noValue = messageBundle.getMessage(NO_VALUE_KEY);
		return NoValueReplacement.replace(catName, noValue);
	}

	/**
	 * Handles the dual naming schema.
	 *
	 * @param catName to map
	 * @param messageBundle
	 * @return mapped name
	 */
	public static String getCategoryName(final CategoryName catName, final MessageService.MessageBundle messageBundle) {
		// Each name is mapped for NO_VALUE, then the names are joined with " | ". For example,
		// ["A", "B"] becomes "A | B".
		return catName.categoryNames().stream().map(name -> getCategoryName(name, messageBundle)).collect(Collectors.joining(" | "));
	}

	/**
	 * Get the full short (caption) version of the message
	 *
	 * @param messageBundle
	 * @param type of the message
	 * @param params
	 * @return full short message
	 */
	public static String getShortMessage(final MessageService.MessageBundle messageBundle, final String type, final Object... params) {
		return getMessage(type + "_SHORT", messageBundle, params);
	}

	/**
	 * Get the full long (description) version of the message
	 *
	 * @param messageBundle
	 * @param type of the message
	 * @param params
	 * @return full long message
	 */
	public static String getLongMessage(final MessageService.MessageBundle messageBundle, final String type, final Object... params) {
		return getMessage(type + "_LONG", messageBundle, params);
	}

	private static String getMessage(final String key, final MessageService.MessageBundle messageBundle, final Object... params) {
		return messageBundle.getMessage(key, params);
	}
	
	/**
	 * Substitutes ampersand, less-than and greater-than with &amp;, &lt; and &gt;
	 *
	 * @param str
	 * @return string with substituted characters
	 */
	private static String replaceCharacters(final String str) {
		// "&" must be replaced first; otherwise the "&" in a produced "&lt;" or "&gt;" would be
		// escaped again to "&amp;lt;".
		return str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	/**
	 * Creates an IllegalArgumentException with message "Invalid annotation result".
	 * @return illegal argument exception
	 */
	public static RuntimeException illegalArgument() {
		return new IllegalArgumentException("Invalid annotation result");
	}

	/**
	 *	Returns the long message directly or after enriching with HTML if the locale requires it.
	 * @param longMessage
	 * @param locale
	 * @return HTML enabled message or message without HTML tags
	 */
	public static String formatLongMessage(final String longMessage, final Locale locale) {

		String formattedLongMessage = longMessage;
		// The NLT variant keeps the three span classes and escapes only the text inside them.
		// Every other locale strips those tags and leaves the text unescaped.
		if (NLT.equals(locale.getVariant())) {
			// Add HTML markup
			formattedLongMessage = replaceSpecialStrings(formattedLongMessage, "<span class=\"insight-field-name\">");
			formattedLongMessage = replaceSpecialStrings(formattedLongMessage, "<span class=\"insight-statistic\">");
			formattedLongMessage = replaceSpecialStrings(formattedLongMessage, "<span class=\"insight-field-value\">");
		} else {
			// Remove HTML tags
			formattedLongMessage = replaceHtmlTags(longMessage);
		}

		return formattedLongMessage;
	}

	/**
	 * Removes span tags from message.
	 * @param str
	 * @return text without any HTML <span, </span>
	 */
	private static String replaceHtmlTags(final String str) {
		// Only these three opening tags and every closing </span> are removed; any other markup
		// stays.
		return str.replaceAll("<span class=\"insight-field-name\">|<span class=\"insight-statistic\">|<span class=\"insight-field-value\">|</span>", "");
	}


	/**
	 * Replace the text enclosed in the tags specified by tagStart. Assumes the close tag is "</span>".
	 * @param str
	 * @param tagStart
	 * @return the message string with special characters escaped / HTML tags replaced
	 */
	private static String replaceSpecialStrings(final String str, final String tagStart) {
		// Replace the text enclosed in <tag> and </span> tags
		final Pattern pattern = Pattern.compile(tagStart + "(?<group>.+?)<\\/span>");
		final Matcher matcher = pattern.matcher(str);
		final StringBuffer stringBuffer = new StringBuffer();
		while (matcher.find()) {
			// quoteReplacement stops "$" or "\" in the escaped text from being read as group
			// references by appendReplacement.
			matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(tagStart + replaceCharacters(matcher.group(1)) + "</span>"));
		}
		matcher.appendTail(stringBuffer);
		return stringBuffer.toString();
	}

	/**
	 * Formats a value as a percentage.
	 *
	 * Values below SMALL_PERCENT_VALUE are formatted with between MIN_PERCENT_PRECISION and
	 * MAX_PERCENT_PRECISION fraction digits, rounded down, so that they are not rounded to zero.
	 *
	 * For example, 0.0001 (0.01%) is supplied, this will format to 0.01%.
	 * For example, 0.000105 (0.0105%) is supplied, this will format to 0.0105%.
	 * *
	 * @param value to convert to percentage format
	 * @param locale
	 * @return the percentage
	 */
	public static String formatAsPercentage(final double value, final Locale locale) {

		final NumberFormat df = NumberFormat.getPercentInstance(locale);

		// Negative values also take this path. For example, 0.000105 gives "0.0105%" instead of
		// "0%", and 0.0000999 gives "0.0099%" because of DOWN rounding.
		if (value < SMALL_PERCENT_VALUE) {
			df.setMinimumFractionDigits(MIN_PERCENT_PRECISION);
			df.setMaximumFractionDigits(MAX_PERCENT_PRECISION);
			df.setRoundingMode(RoundingMode.DOWN);
		}

		return df.format(value);
	}
}
