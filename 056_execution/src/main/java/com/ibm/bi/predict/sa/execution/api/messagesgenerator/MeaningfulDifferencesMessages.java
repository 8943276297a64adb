package com.ibm.bi.predict.sa.execution.api.messagesgenerator;

import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.math.NumberFormatter;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.MeaningfulDifferencesResult;
import com.ibm.bi.predict.sa.execution.annotation.result.OutlierResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class MeaningfulDifferencesMessages {

	// The initial number of meaningful differences listed in results
	private static final int MAX_MEANINGFUL_DIFFS = 5;

	private MeaningfulDifferencesMessages() {
		// Hidden
	}

	/**
	 * Returns a short and long message for meaningful differences.
	 * @param result the annotation result
	 * @param messageBundle
	 * @param locale
	 * @return a list of insights for meaningful differences
	 */
	static List<Caption> getMessagesForMeaningfulDifferences( final AnnotationResult<?> result, final MessageService.MessageBundle messageBundle, final Locale locale ) {

		// Empty results skip the type check; a non-empty result must carry a List, since its size
		// is the count shown in the short message.
		if ( !result.isEmpty() && !(result.getResult() instanceof List<?>) ) {
			throw MessagesGeneratorCommon.illegalArgument();
		}
		if ( result.isEmpty() ) {
			return Arrays.asList(
				new Caption(
					messageBundle.getMessage("MEANINGFUL_DIFFERENCES_SHORT_NO_RESULTS"),
					messageBundle.getMessage("MEANINGFUL_DIFFERENCES_LONG_NO_RESULTS")
				)
			);
		}

		// Short message handled the same whether outliers or meaningful differences
		final int numOfMeaningfulDiff = ((List<?>) result.getResult()).size();
		// The short message gets the full count, not the count capped at MAX_MEANINGFUL_DIFFS.
		final String shortMessage = MessagesGeneratorCommon.getShortMessage(messageBundle, MessagesGeneratorCommon.MEANINGFUL_DIFFERENCES, numOfMeaningfulDiff);

		String longMessage;
		// The result's own class, not its payload, picks the long message builder. Any other
		// AnnotationResult subclass is rejected even when it holds a List.
		if ( result instanceof OutlierResult ) {
			// Long message handled differently
			final List<OutlierResult.OutlierData> outlierData = (List<OutlierResult.OutlierData>) result.getResult();
			longMessage = getLongMessageForOutliers(outlierData, messageBundle, locale);
		} else if (result instanceof MeaningfulDifferencesResult) {
			final List<MeaningfulDifferencesResult.MeaningfulDifferencesData> meaningfulDiffData = (List<MeaningfulDifferencesResult.MeaningfulDifferencesData>) result.getResult();
			longMessage = getLongMessageForMeaningfulDifferences(meaningfulDiffData, messageBundle);
		} else {
			throw MessagesGeneratorCommon.illegalArgument();
		}

		// Handle whether long message is formatted for HTML or not
		longMessage = MessagesGeneratorCommon.formatLongMessage(longMessage, locale);

		return Arrays.asList( new Caption(shortMessage, longMessage));
	}

	/**
	 * Get long message for Outliers.
	 * @param outlierData
	 * @param messageBundle
	 * @return long message
	 */
	private static String getLongMessageForOutliers( final List<OutlierResult.OutlierData> outlierData, final MessageService.MessageBundle messageBundle, final Locale locale ) {

		//noinspection Java8ListSort
		Collections.sort(outlierData);
		// A value of exactly 0.0 counts as high, so every outlier is either high or low.
		final long numberOfHighOutliers = getOutlierCount(outlierData, o -> o.outlierMeasureValue >= 0.0);
		final long numberOfLowOutliers = getOutlierCount(outlierData, o -> o.outlierMeasureValue < 0.0);
		// The first entry after sorting decides whether the _COUNT suffix applies to the whole
		// message.
		final Optional<AggregationType> aggregationType = outlierData.get(0).responseAggregationType;

		// Outlier messages are always built with multipleExp false, so they never use a _MULTI_EXP
		// key and read only one explanatory name.
		String messageType = getMeaningfulDifferenceLongMessageType(
			outlierData.size(),
			numberOfHighOutliers,
			numberOfLowOutliers,
			false,
			aggregationType);

		final List<OutlierResult.OutlierData> outliersShown = outlierData.subList(0, Math.min(MAX_MEANINGFUL_DIFFS, outlierData.size()));

		final List<String> outlierCategories = outliersShown
				.stream()
				.<List<String>>map(d -> Collections.singletonList(String.join(", ", String.valueOf(d.explanatoryValue))))
				.map(val -> formatNumber(val.get(0), locale))
				.collect(Collectors.toList());

		// Response and explanatory names come from the first shown outlier only.
		return getLongMessage(messageType, outliersShown.get(0).responseName,
				Collections.singletonList(outliersShown.get(0).explanatoryName), outlierCategories, messageBundle);
	}

	/**
	 * Returns a String representing the type of meaningful difference long message based on the number of outliers, direction etc.
	 *
	 * @param outlierCount number of outliers
	 * @param high number of high outliers
	 * @param low number of low outliers
	 * @param multipleExp whether multiple input variables
	 * @param aggregationType the response aggregation type if known (required as count responses handled differently)
	 * @return a String like "_LONG_MULTIPLE_RESPONSES_HIGH"
	 */
	private static String getMeaningfulDifferenceLongMessageType(final long outlierCount, final long high, final long low, final Boolean multipleExp, final Optional<AggregationType> aggregationType) {
		String messageType;
		// With a single entry, anything not high, including an entry that is neither, is reported
		// as low.
		if (outlierCount == 1) {
			if (high == 1) {
				messageType = "_LONG_ONE_RESPONSE_HIGH";
			} else {
				messageType = "_LONG_ONE_RESPONSE_LOW";
			}
		} else if (outlierCount == high) {
			messageType = "_LONG_MULTIPLE_RESPONSES_HIGH";
		} else if (outlierCount == low) {
			messageType = "_LONG_MULTIPLE_RESPONSES_LOW";
		} else {
			messageType = "_LONG_MULTIPLE_RESPONSES_DIFF_SIGN";
		}
		if (multipleExp) {
			messageType += "_MULTI_EXP";
		}
		// _MORE only appears when the count exceeds MAX_MEANINGFUL_DIFFS, so it always comes with
		// a MULTIPLE base.
		if (outlierCount > MAX_MEANINGFUL_DIFFS) {
			messageType += "_MORE";
		}
		if (aggregationType.isPresent() && aggregationType.get() == AggregationType.COUNT) {
			messageType += "_COUNT";
		}
		return messageType;
	}

	/**
	 * Converts input string representing number into localized form. 
	 * @param outlierCategory
	 * @param locale
	 * @return formatted number
	 */
	private static String formatNumber(final String outlierCategory, final Locale locale) {
		return NumberFormatter.format(locale, true, Double.parseDouble(outlierCategory));
	}
	/**
	 * Returns the long message for a list of outliers.
	 *
	 * @param meaningfulDiffData meaningfuldifference data
	 *
	 * @return a String representing the long message
	 */
	private static String getLongMessageForMeaningfulDifferences(final List<MeaningfulDifferencesResult.MeaningfulDifferencesData> meaningfulDiffData,  MessageService.MessageBundle messageBundle ) {

		//noinspection Java8ListSort
		Collections.sort(meaningfulDiffData);
		// Only the exact strings "high" and "low" are counted. Any other type value counts as
		// neither, which leads to the DIFF_SIGN form.
		final long numberOfHighOutliers = getOutlierCount(meaningfulDiffData, o -> "high".equals(o.getOutlierTypeValue()));
		final long numberOfLowOutliers = getOutlierCount(meaningfulDiffData, o -> "low".equals(o.getOutlierTypeValue()));
		final Optional<AggregationType> aggregationType = meaningfulDiffData.get(0).getAggregationType();
		// When true, getLongMessage reads a second explanatory name from this first entry.
		final boolean multipleExp = meaningfulDiffData.get(0).getExplanatoryNames().size() > 1;

		String messageType = getMeaningfulDifferenceLongMessageType(
			meaningfulDiffData.size(),
			numberOfHighOutliers,
			numberOfLowOutliers,
			multipleExp,
			aggregationType);

		List<String> outlierCategories = getOutlierCategoriesText(meaningfulDiffData, messageBundle);

		// Keeps at most MAX_MEANINGFUL_DIFFS categories; getLongMessage's own capping then matches
		// the list size.
		outlierCategories = outlierCategories.subList(0, Math.min(MAX_MEANINGFUL_DIFFS, meaningfulDiffData.size()));

		String longMessage = getLongMessage(messageType, meaningfulDiffData.get(0).getResponseName(),
				meaningfulDiffData.get(0).getExplanatoryNames(), outlierCategories, messageBundle );

		return longMessage;
	}

	/**
	 * Converts the outlier data into a list of readable categories.
	 * Each item may be a single value from a variable, or a combination of variables separated by +.
	 *
	 * @param sortedMeaningfulDiffData
	 * @return outlier category text
	 */
	private static List<String> getOutlierCategoriesText(final List<MeaningfulDifferencesResult.MeaningfulDifferencesData> sortedMeaningfulDiffData, final MessageService.MessageBundle messageBundle) {
		return sortedMeaningfulDiffData.stream().map(d -> {
			final List<String> catNames = d.getCategoryNames().stream()
					.map(c -> MessagesGeneratorCommon.getCategoryName(c, messageBundle))
					.collect(Collectors.toList());
			// Several categories form one combined label, for example "A + B".
			if (catNames.size() == 1) {
				return catNames.get(0);
			} else {
				return String.join(" + ", catNames);
			}
		}).collect(Collectors.toList());
	}

	/**
	 * Returns the long message for outliers using the name parts and the locale.
	 *
	 *
	 * @param messageType outlier message type in format _LONG_MULTIPLE_RESPONSES_LOW_MULTI_EXP_MORE_COUNT
	 * @param responseName
	 * @param explanatoryNames
	 * @param outlierCategories
	 * @param messageBundle
	 * @return long message
	 */
	private static String getLongMessage(final String messageType, final String responseName, final List<String> explanatoryNames, final List<String> outlierCategories, final MessageService.MessageBundle messageBundle) {

		boolean containsMultiple = messageType.contains("MULTIPLE");
		boolean containsOne = messageType.contains("ONE");

		String longMessage;
		if (containsMultiple && messageType.contains("MULTI_EXP_MORE_COUNT")) {
			// COUNT keys take no response name.
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType,
				String.join(", ", outlierCategories),
				explanatoryNames.get(0), explanatoryNames.get(1));
		} else if (containsMultiple && messageType.contains("MULTI_EXP_MORE")) {
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType, responseName,
				explanatoryNames.get(0), explanatoryNames.get(1), String.join(", ", outlierCategories));
		} else if (containsMultiple && messageType.contains("MULTI_EXP_COUNT")) {
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType,
				String.join(", ", outlierCategories.subList(0, Math.min(MAX_MEANINGFUL_DIFFS, outlierCategories.size()) - 1)),
				outlierCategories.get(Math.min(MAX_MEANINGFUL_DIFFS, outlierCategories.size()) - 1),
				explanatoryNames.get(0), explanatoryNames.get(1));
		} else if (containsMultiple && messageType.contains("MULTI_EXP")) {
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType, responseName,
				explanatoryNames.get(0), explanatoryNames.get(1),
				String.join(", ", outlierCategories.subList(0, Math.min(MAX_MEANINGFUL_DIFFS, outlierCategories.size()) - 1)),
				outlierCategories.get(Math.min(MAX_MEANINGFUL_DIFFS, outlierCategories.size()) - 1));
		} else if (containsOne && messageType.contains("MULTI_EXP_COUNT")) {
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType,
				outlierCategories.get(0),
				explanatoryNames.get(0), explanatoryNames.get(1));
		} else if (containsOne && messageType.contains("MULTI_EXP")) {
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType, responseName,
				explanatoryNames.get(0), explanatoryNames.get(1),
				outlierCategories.get(0));
		} else if (messageType.contains("MORE_COUNT")) {
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType,
				String.join(", ", outlierCategories),
				explanatoryNames.get(0));
		} else if (messageType.contains("MORE")) {
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType, responseName,
				explanatoryNames.get(0),
				String.join(", ", outlierCategories));
		} else if (containsMultiple && messageType.contains("COUNT")) {
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType,
				String.join(", ", outlierCategories.subList(0, Math.min(MAX_MEANINGFUL_DIFFS, outlierCategories.size()) - 1)),
				outlierCategories.get(Math.min(MAX_MEANINGFUL_DIFFS, outlierCategories.size()) - 1),
				explanatoryNames.get(0));
		} else if (containsMultiple) {
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType, responseName,
				explanatoryNames.get(0),
				String.join(", ", outlierCategories.subList(0, Math.min(MAX_MEANINGFUL_DIFFS, outlierCategories.size()) - 1)),
				outlierCategories.get(Math.min(MAX_MEANINGFUL_DIFFS, outlierCategories.size()) - 1));
		} else if (messageType.contains("COUNT")) {
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType,
				outlierCategories.get(0),
				explanatoryNames.get(0));
		} else {
			longMessage = messageBundle.getMessage("MEANINGFUL_DIFFERENCES" + messageType, responseName,
				explanatoryNames.get(0),
				outlierCategories.get(0));
		}
		return longMessage;
	}

	/**
	 * Get outlier count matching given predicate.
	 *
	 * @param <T> type of object in list
	 * @param outliers
	 * @param where
	 * @return outlier count matching given predicate
	 */
	private static <T> long getOutlierCount(final List<T> outliers, final Predicate<T> where) {
		return outliers.stream().filter(where).count();
	}
}
