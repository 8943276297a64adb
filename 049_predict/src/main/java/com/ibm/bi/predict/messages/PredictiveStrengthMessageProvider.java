package com.ibm.bi.predict.messages;

import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.math.NumberFormatter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Predictive Strength message provider for given bundle and locale.
 * Messages are based on how many items are in the key drivers list and how decomposition strength is to be 
 * displayed.
 */
public class PredictiveStrengthMessageProvider {
	
	/**
	 * The message ids for given message types.
	 */
	private Map<String, String> messageIds = new HashMap<String, String>();
	private Messages messageSource;
	private Locale locale;

	/**
	 * Provides messages for the decomposition graph displays.
	 * @param bundleName
	 * @param locale
	 */
	public PredictiveStrengthMessageProvider(String bundleName, Locale locale) {
		this.locale = locale;
		messageSource = Messages.getMessagesFor(bundleName, locale);
		loadIds();
	}

	/**
	 * Gets the appropriate predictive strength message based on the given parameters.
	 * The number of parameters should be of the form:
	 * field name 1, ..., field name x, [optional n plus the number of additional fields drivers are from]+1, predictive strength 
	 * @param parameters
	 * @return the formatted message
	 */
	public String getMessage(Object... parameters) {
		// The key must be computed before cleanupParameters, which replaces the last element with
		// a formatted string; the Double cast in computeKey would fail after that.
		String key = computeKey(parameters);
		return messageSource.get(key, cleanupParameters(parameters));
	}

	private String computeKey(Object... parameters) {
		int lastParam = parameters.length - 1;
		// The last parameter must be a Double, or this throws ClassCastException; an empty array
		// takes strength 0.0.
		double strength = (lastParam >= 0) ? (Double)parameters[lastParam] : 0.0;
		switch (parameters.length) {
		case 0:
			return messageIds.get("NONE-0");
		case 1:
			return messageIds.get("SHORT");
		case 2:
			// Two parameters match no message layout and are rejected.
			throw new BadParametersException("Incorrect number of parameters");
		case 3:	
			return messageForStrength(1, strength);
		case 4:
			return messageForStrength(2, strength);
		case 5:
			return messageForStrength(3, strength);
		default:
			// Six or more parameters all share the "multiple factor" ids, so the display count
			// tops out at 4.
			return messageForStrength(4, strength);
		}	
	}

	private void loadIds() {
		messageIds.put("NONE-0",  "PREDICTIVE_STRENGTH_LONG_NO_RESULTS_GENERAL");

		messageIds.put("LOW-1", "PREDICTIVE_STRENGTH_DECO_LONG_SINGLE_FACTOR_LOW");
		messageIds.put("LOW-2", "PREDICTIVE_STRENGTH_DECO_LONG_TWO_FACTOR_LOW");
		messageIds.put("LOW-3", "PREDICTIVE_STRENGTH_DECO_LONG_THREE_FACTOR_LOW");
		messageIds.put("LOW-4", "PREDICTIVE_STRENGTH_DECO_LONG_MULTIPLE_FACTOR_LOW");
		
		messageIds.put("MED-1", "PREDICTIVE_STRENGTH_DECO_LONG_SINGLE_FACTOR_MEDIUM");
		messageIds.put("MED-2", "PREDICTIVE_STRENGTH_DECO_LONG_TWO_FACTOR_MEDIUM");
		messageIds.put("MED-3", "PREDICTIVE_STRENGTH_DECO_LONG_THREE_FACTOR_MEDIUM");
		messageIds.put("MED-4", "PREDICTIVE_STRENGTH_DECO_LONG_MULTIPLE_FACTOR_MEDIUM");

		messageIds.put("HIGH-1", "PREDICTIVE_STRENGTH_DECO_LONG_SINGLE_FACTOR_HIGH");
		messageIds.put("HIGH-2", "PREDICTIVE_STRENGTH_DECO_LONG_TWO_FACTOR_HIGH");
		messageIds.put("HIGH-3", "PREDICTIVE_STRENGTH_DECO_LONG_THREE_FACTOR_HIGH");
		messageIds.put("HIGH-4", "PREDICTIVE_STRENGTH_DECO_LONG_MULTIPLE_FACTOR_HIGH");
		
		messageIds.put("SHORT",  "PREDICTIVE_STRENGTH_SHORT");
		messageIds.put("CAPTION",  "PREDICTIVE_STRENGTH");
	}

	private String messageForStrength(int numberOfFields, double strength) {
		// Builds composite keys such as "MED-2" that must match the entries put in loadIds.
		return messageIds.get(getStrengthWord(strength) + "-" + numberOfFields);
	}
	
	private String getStrengthWord(double strength) {
		String strengthWord;
		// Boundaries: 0.35 counts as MED and 0.7 as HIGH; NaN fails both tests and falls through
		// to HIGH.
		if (strength < 0.35) {
			strengthWord = "LOW";
		} else if (strength >= 0.35 && strength < 0.7) {
			strengthWord = "MED";
		} else {
			strengthWord = "HIGH";
		}
		return strengthWord;
	}

	private Object[] cleanupParameters(Object[] parameters) {
		if (parameters.length == 0) {
			return parameters;
		}

		Double accuracy = (Double)parameters[parameters.length-1];
		String accuracyStr = getAccuracyPercent(accuracy);
		
		// With up to five parameters, the caller's varargs array is changed in place, and only the
		// strength is swapped for its percent string.
		if (parameters.length <= 5) {
			parameters[parameters.length-1] = accuracyStr;
			return parameters;
		}
	
		// take the first 2 names, the count of the remaining ones, the last name and the accuracy
		Object[] trimmedParams = new Object[5];
		trimmedParams[0] = parameters[0];
		trimmedParams[1] = parameters[1];
		// Count of names folded into the message, e.g. 7 parameters give 7 - 4 = 3, with
		// parameters[5] as the last name shown.
		trimmedParams[2] = parameters.length - 4;
		trimmedParams[3] = parameters[parameters.length - 2];
		trimmedParams[4] = accuracyStr;
		return trimmedParams;
	}

	private String getAccuracyPercent(double accuracy) {
		// Uses the provider's locale, so the percent format follows the same locale as the bundle
		// text.
		return NumberFormatter.percentFormat(locale, accuracy);
	}
	
	public String getId() {
		return "PREDICTIVE_STRENGTH";
	}

	public String getCaption() {
		return messageSource.get(messageIds.get("CAPTION"));
	}
}
