/*
 * Builds the headline title and tooltip from predictive strength results. getTitle keeps results
 * whose suggestion type is PREDICTIVE_STRENGTH and renders one localized title and tooltip pair
 * per result from a message bundle. It then returns an empty title when there are none, the single
 * pair when there is one, or all pairs joined with "; ". Message keys depend on whether a
 * predictive relationship was found and on how many explanatory fields are named. Keys for a found
 * relationship also end in the strength level name and take a formatted percentage.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.google.common.collect.ListMultimap;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.response.Title;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.PredictiveStrengthResult;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TitleGenerator {
    /**
     * Compared against SuggestedAnnotation.type to pick which results feed the title.
     */
    private static final String PREDICTIVE_STRENGTH_TYPE = "PREDICTIVE_STRENGTH";
    private static final String BUNDLE_NAME = "Predict_Smart_Annotations";
    /**
     * Base key for a relationship; "_" plus the association strength level name is appended before
     * lookup.
     */
    private static final String STRENGTH_TWO_FACTOR_NAME = "PREDICTIVE_STRENGTH_DECO_LONG_TWO_FACTOR";
    private static final String STRENGTH_ONE_FACTOR_NAME = "PREDICTIVE_STRENGTH_DECO_LONG_SINGLE_FACTOR";
    /**
     * No-relationship keys are looked up as they stand, without a strength suffix.
     */
    private static final String STRENGTH_TWO_FACTOR_NAME_NO_RELATIONSHIP = "PREDICTIVE_STRENGTH_DECO_LONG_TWO_FACTOR_NO_RELATIONSHIP";
    private static final String STRENGTH_ONE_FACTOR_NAME_NO_RELATIONSHIP = "PREDICTIVE_STRENGTH_DECO_LONG_SINGLE_FACTOR_NO_RELATIONSHIP";

    // fraction digits used for strengths below one percent
    private static final int MIN_PERCENT_PRECISION = 2;
    /**
     * Upper bound on fraction digits for small strengths; extra digits are dropped by rounding
     * down.
     */
    private static final int MAX_PERCENT_PRECISION = 4;

    private TitleGenerator() {
        // private constructor for utility class
    }

    /**
     * Result order follows the multimap's entry order, which also fixes the order of the joined
     * titles.
     */
    public static Title getTitle(ListMultimap<SuggestedAnnotation, AnnotationResult<?>> results, MessageService messageService, Locale locale) {
        List<PredictiveStrengthResult.PredictiveStrengthData> psResults = collectPredictiveStrengthResults(results);
        if(psResults.isEmpty()) {
            return Title.empty();
        }

        List<Title> titleList = getTitlesAndTooltips(psResults, messageService, locale);
        // With several results, titles and tooltips are joined separately, e.g. titles "A" and "B"
        // become "A; B".
        if(titleList.size() > 1) {
            return consolidateTitleText(titleList);
        } else {
            return titleList.get(0);
        }
    }

    /**
     * Any result under a PREDICTIVE_STRENGTH suggestion must carry PredictiveStrengthData, or the
     * cast throws ClassCastException.
     */
    private static List<PredictiveStrengthResult.PredictiveStrengthData> collectPredictiveStrengthResults(ListMultimap<SuggestedAnnotation, AnnotationResult<?>> results) {
        return results.entries().stream()
                .filter(entry -> PREDICTIVE_STRENGTH_TYPE.equals(entry.getKey().type))
                .map(entry -> (PredictiveStrengthResult.PredictiveStrengthData) entry.getValue().getResult())
                .collect(Collectors.toList());
    }

    /**
     * The bundle is fetched once per call and shared by every result in it.
     */
    private static List<Title> getTitlesAndTooltips(List<PredictiveStrengthResult.PredictiveStrengthData> psData, MessageService messageService, Locale locale) {
        MessageService.MessageBundle messageBundle = messageService.getMessageBundle(BUNDLE_NAME, locale);
        List<Title> titles = new ArrayList<>();
        psData.forEach(data -> {
            String title;
            String tooltip;
            if(data.hasPredictiveRelationship()) {
                title = getTitleForRelationship(data, messageBundle, locale);
                tooltip = getTooltipForRelationship(data, messageBundle, locale);
            } else {
                title = getTitleForNoRelationship(data, messageBundle, locale);
                tooltip = getTooltipForNoRelationship(data, messageBundle, locale);
            }
            titles.add(new Title(title, tooltip));
        });

        return titles;
    }

    private static String getTitleForRelationship(PredictiveStrengthResult.PredictiveStrengthData data, MessageService.MessageBundle messageBundle, Locale locale) {
        List<String> explanatoryFields = data.explanatoryNames;
        String target = data.targetName;
        // Uses the same key and arguments as the tooltip method below, so title and tooltip carry
        // the same text.
        String strengthPercentage = getStrengthAsPercentage(data.strength, locale);
        String strengthName = data.associationStrengthLevel.name();

        if(hasMultipleFactors(data)) {
            // Arguments are passed as first explanatory name, second explanatory name, target,
            // then percentage; the bundle message must expect that order. With three or more
            // explanatory names, only the first two are used.
            return getText(STRENGTH_TWO_FACTOR_NAME + "_" + strengthName, messageBundle, explanatoryFields.get(0), explanatoryFields.get(1), target, strengthPercentage);
        } else {
            // The single-factor branch reads explanatoryNames.get(0), so an empty list throws
            // IndexOutOfBoundsException.
            return getText(STRENGTH_ONE_FACTOR_NAME + "_" + strengthName, messageBundle, explanatoryFields.get(0), target, strengthPercentage);
        }
    }

    private static String getTitleForNoRelationship(PredictiveStrengthResult.PredictiveStrengthData data, MessageService.MessageBundle messageBundle, Locale locale) {
        List<String> explanatoryFields = data.explanatoryNames;
        String target = data.targetName;

        if(hasMultipleFactors(data)) {
            return getText(STRENGTH_TWO_FACTOR_NAME_NO_RELATIONSHIP, messageBundle, explanatoryFields.get(0), explanatoryFields.get(1), target);
        } else {
            return getText(STRENGTH_ONE_FACTOR_NAME_NO_RELATIONSHIP, messageBundle, explanatoryFields.get(0), target);
        }
    }

    /**
     * Values of 0.01 and above use the locale's default percent format, e.g. 0.456 gives "46%" in
     * English. Smaller values keep two to four fraction digits and round down: 0.0045678 gives
     * "0.4567%" and 0.004 gives "0.40%". Without this, small strengths would show as "0%".
     */
    private static String getStrengthAsPercentage(double strength, Locale locale) {
        NumberFormat df = NumberFormat.getPercentInstance(locale);
        if(strength < 0.01) {
            df.setMinimumFractionDigits(MIN_PERCENT_PRECISION);
            df.setMaximumFractionDigits(MAX_PERCENT_PRECISION);
            df.setRoundingMode(RoundingMode.DOWN);
        }
        return df.format(strength);
    }

    private static String getTooltipForRelationship(PredictiveStrengthResult.PredictiveStrengthData data, MessageService.MessageBundle messageBundle, Locale locale) {
        List<String> explanatoryFields = data.explanatoryNames;
        String target = data.targetName;
        String strengthPercentage = getStrengthAsPercentage(data.strength, locale);
        String strengthName = data.associationStrengthLevel.name();

        if(hasMultipleFactors(data)) {
            return getText(STRENGTH_TWO_FACTOR_NAME + "_" + strengthName, messageBundle, explanatoryFields.get(0), explanatoryFields.get(1), target, strengthPercentage);
        } else {
            return getText(STRENGTH_ONE_FACTOR_NAME + "_" + strengthName, messageBundle, explanatoryFields.get(0), target, strengthPercentage);
        }
    }

    private static String getTooltipForNoRelationship(PredictiveStrengthResult.PredictiveStrengthData data, MessageService.MessageBundle messageBundle, Locale locale) {
        if(hasMultipleFactors(data)) {
            return getText(STRENGTH_TWO_FACTOR_NAME_NO_RELATIONSHIP, messageBundle, data.explanatoryNames.get(0), data.explanatoryNames.get(1), data.targetName);
        } else {
            return getText(STRENGTH_ONE_FACTOR_NAME_NO_RELATIONSHIP, messageBundle, data.explanatoryNames.get(0), data.targetName);
        }
    }

    /**
     * Hands the varargs straight to the bundle, so each argument's position must match its
     * placeholder in the message.
     */
    private static String getText(String key, MessageService.MessageBundle messageBundle, Object... params) {
        return messageBundle.getMessage(key, params);
    }

    /**
     * Titles and tooltips are joined independently but in the same order, so the nth part of each
     * belongs to the same result.
     */
    private static Title consolidateTitleText(List<Title> titles) {
        String consolidatedTitles = consolidateList(titles, t -> t.title);
        String consolidatedTooltips = consolidateList(titles, t -> t.tooltip);
        return new Title(consolidatedTitles, consolidatedTooltips);
    }

    private static String consolidateList(List<Title> titles, Function<Title, String> f) {
        return titles.stream().map(f::apply).collect(Collectors.joining("; "));
    }

    /**
     * True for two or more explanatory names, which selects the two-factor message keys.
     */
    private static boolean hasMultipleFactors(PredictiveStrengthResult.PredictiveStrengthData data) {
        return data.explanatoryNames.size() > 1;
    }
}
