/*
 * Builds the one short and long caption for a predictive strength result, choosing message keys by
 * whether a predictive relationship was found and whether one or several explanatory fields are
 * involved. The strength is formatted as a locale percentage, and the association level name
 * becomes part of the long key.
 */
package com.ibm.bi.predict.sa.execution.api.messagesgenerator;

import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.PredictiveStrengthResult;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class PredictiveStrengthMessages {

	private PredictiveStrengthMessages() {
		// Hidden
	}

	/**
	 * Returns a short and long message for predictive strength, specific to the association strength detected.
	 *
	 * @param result value
	 * @param messageBundle
	 * @param locale
	 * @return a list of insights for predictive strength
	 */
	static List<Caption> getMessagesForPredictiveStrength(final AnnotationResult<?> result, MessageService.MessageBundle messageBundle, final Locale locale) {

		if ( !result.isEmpty() && !(result.getResult() instanceof PredictiveStrengthResult.PredictiveStrengthData) ) {
			throw MessagesGeneratorCommon.illegalArgument();
		}

		PredictiveStrengthResult.PredictiveStrengthData predStrengthData = (PredictiveStrengthResult.PredictiveStrengthData) result.getResult();

		String shortMessage, longMessage;
		if ( predStrengthData.hasPredictiveRelationship() ) {
			// Strengths below 1% keep two to four fraction digits, rounded down; for example,
			// 0.005 shows as 0.50% in an English locale rather than rounding away.
			String predictiveStrengthPercent = MessagesGeneratorCommon.formatAsPercentage(predStrengthData.strength, locale);
			String targetFieldName = predStrengthData.targetName;
			// The enum constant name is spliced into the key, so each level needs its own bundle
			// entries.
			String strength = predStrengthData.associationStrengthLevel.name();
			shortMessage = MessagesGeneratorCommon.getShortMessage(messageBundle, MessagesGeneratorCommon.PREDICTIVE_STRENGTH, predictiveStrengthPercent);
			// With two or more explanatory names only the first two are used; otherwise index 0 is
			// read, so the list must not be empty.
			if ( predStrengthData.explanatoryNames.size() > 1 ) {
				String explanatory1Name = predStrengthData.explanatoryNames.get(0);
				String explanatory2Name = predStrengthData.explanatoryNames.get(1);
				// The key is built directly because the _MULTIPLE_FACTORS suffix follows _LONG,
				// which getLongMessage cannot add.
				longMessage = messageBundle.getMessage("PREDICTIVE_STRENGTH_" + strength + "_LONG_MULTIPLE_FACTORS", explanatory1Name, explanatory2Name, targetFieldName, predictiveStrengthPercent);
			} else {
				String explanatoryName = predStrengthData.explanatoryNames.get(0);
				longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, "PREDICTIVE_STRENGTH_" + strength, explanatoryName, targetFieldName, predictiveStrengthPercent);
			}
		} else {
			String targetFieldName = predStrengthData.targetName;
			shortMessage = messageBundle.getMessage("PREDICTIVE_STRENGTH_SHORT_NO_RESULTS");
			if ( predStrengthData.explanatoryNames.size() > 1 ) {
				String explanatory1Name = predStrengthData.explanatoryNames.get(0);
				String explanatory2Name = predStrengthData.explanatoryNames.get(1);
				longMessage = messageBundle.getMessage("PREDICTIVE_STRENGTH_LONG_NO_RESULTS_MULTIPLE_FACTORS", explanatory1Name, explanatory2Name, targetFieldName);
			} else {
				String explanatoryName = predStrengthData.explanatoryNames.get(0);
				longMessage = messageBundle.getMessage("PREDICTIVE_STRENGTH_LONG_NO_RESULTS", explanatoryName, targetFieldName);
			}
		}

		// An NLT locale variant escapes text inside the span markup; any other locale has the span
		// tags stripped.
		longMessage = MessagesGeneratorCommon.formatLongMessage(longMessage, locale);

		return Arrays.asList(new Caption(shortMessage, longMessage));
	}
	
}
