package com.ibm.bi.predict.sa.execution.api.messagesgenerator;

import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.ModeResult;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ModeMessages {

	/**
	 * Any percentages smaller than this are presented as < this value.
	 */
	final static double USE_LESSTHAN_THRESHOLD = 0.00001;

	private ModeMessages() {
		// Hidden
	}

	/**
	 * Returns the messages for the mode result.
	 *
	 * @param result value
	 * @param messageBundle
	 * @param locale
	 * @return modes mapped to short and long versions.
	 */
	static List<Caption> getMessagesForMode(final AnnotationResult<?> result, MessageService.MessageBundle messageBundle, final Locale locale) {

		// There is no empty-result branch: a null or any other payload is rejected.
		if ( !(result.getResult() instanceof ModeResult.ModeData) ) {
			throw MessagesGeneratorCommon.illegalArgument();
		}

		ModeResult.ModeData data = (ModeResult.ModeData) result.getResult();
		int count = data.getModeCount();
		String percent = formatAsPercentage(data.getModePercent(), locale);
		String explanatoryName = data.getExplanatoryName();
		List<String> originalCategories = data.getCategoryLabels();
		// Counted on the original labels; the mapped list has the same size.
		int ncats = originalCategories.size();
		List<String> categories = MessagesGeneratorCommon.getCategoryNames(originalCategories, messageBundle);

		String shortMessage, longMessage;

		// All the same
		if ( data.allSame() ) {
			shortMessage = MessagesGeneratorCommon.getShortMessage(messageBundle, MessagesGeneratorCommon.MODEALL, percent);
			longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, MessagesGeneratorCommon.MODEALL, explanatoryName, count, percent);
		} else {
			
			switch ( ncats ) {
			
			// No mode
			case 0:
				shortMessage = MessagesGeneratorCommon.getShortMessage(messageBundle, MessagesGeneratorCommon.MODENONE);
				longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, MessagesGeneratorCommon.MODENONE, explanatoryName);
				break;				

			// One mode
			case 1: {
				String modeCategory = categories.get(0);
				shortMessage = MessagesGeneratorCommon.getShortMessage(messageBundle, MessagesGeneratorCommon.MODE, modeCategory, percent);
				longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, MessagesGeneratorCommon.MODE, explanatoryName, modeCategory, count, percent);
				break;
			}
			
			// Two modes
			case 2:
				shortMessage = MessagesGeneratorCommon.getShortMessage(messageBundle, MessagesGeneratorCommon.MODE2, percent);
				longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, MessagesGeneratorCommon.MODE2, explanatoryName, categories.get(0), categories.get(1), count, percent);
				break;

			// Three modes
			case 3:
				shortMessage = MessagesGeneratorCommon.getShortMessage(messageBundle, MessagesGeneratorCommon.MODE3, percent);
				longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, MessagesGeneratorCommon.MODE3, explanatoryName, categories.get(0), categories.get(1), categories.get(2), count, percent);
				break;
				
			// N modes (> 3)
			default:
				// The short message gets the total number of modes.
				shortMessage = MessagesGeneratorCommon.getShortMessage(messageBundle, MessagesGeneratorCommon.MODEN, ncats, percent);
				// Only the first two modes are named, followed by how many remain. For example, 5
				// modes give "A", "B", 3.
				longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, MessagesGeneratorCommon.MODEN, explanatoryName, categories.get(0), categories.get(1), categories.size() - 2, count, percent);
			}
		}

		return Arrays.asList(new Caption(shortMessage, MessagesGeneratorCommon.formatLongMessage(longMessage, locale)));
	}

	/**
	 * This was introduced specifically for the Mode results as we are replacing very
	 * small category values with a 'less than'.
	 *
	 * Values below USE_LESSTHAN_THRESHOLD are formatted as "< " followed by the threshold as a percentage.
	 * *
	 * @param value to convert to percentage format
	 * @param locale
	 * @return the percentage
	 */
	public static String formatAsPercentage(final double value, final Locale locale) {
		// Zero and negative values are also below the threshold and render as "< 0.001%".
		if (value < USE_LESSTHAN_THRESHOLD) {
			return "< " + MessagesGeneratorCommon.formatAsPercentage(USE_LESSTHAN_THRESHOLD, locale);
		}
		return MessagesGeneratorCommon.formatAsPercentage(value, locale);
	}
}
