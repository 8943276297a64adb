/*
 * Writes global decorations that describe how strongly one or two explanatory fields predict a
 * target. It writes a localized title, a localized tooltip, and the raw p-value and strength.
 * Message keys are built from two things: whether more than one factor is present, and either the
 * association strength level's name or a NO_RELATIONSHIP suffix. The title and tooltip paths build
 * identical keys and arguments, so for a given result they produce the same text. All text comes
 * from one bundle through getMessage.
 */
package com.ibm.bi.predict.sa.execution.annotation.decorations;

import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.sa.execution.annotation.DecorationStrategy;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.PredictiveStrengthResult;
import com.ibm.bi.predict.sa.execution.api.messagesgenerator.MessagesGeneratorCommon;

import java.util.List;
import java.util.Locale;

/**
 * Decoration strategy for predictive strength. This generates the predictive strength title, tooltip and statistics
 * as global decorations.
 */
public class PredictiveStrengthDecoration implements DecorationStrategy<PredictiveStrengthResult.PredictiveStrengthData> {


    private static final String BUNDLE_NAME = "Predict_Smart_Annotations";

    private final MessageService messages;

    /**
     * Create a predictive strength decoration instance.
     *
     * @param messages the message service to use
     */
    public PredictiveStrengthDecoration(MessageService messages){
        this.messages = messages;
    }

    @Override
    public void decorate(Decorator decorator,
                         AnnotationResult<PredictiveStrengthResult.PredictiveStrengthData> result,
                         Locale locale) {
        // An empty result writes nothing at all, including the statistics.
        if (result.isEmpty()) {
            return;
        }
        PredictiveStrengthResult.PredictiveStrengthData data = result.getResult();
        // Each step writes its own global key, so none depends on another.
        decorateTitle(data, decorator, locale);
        decorateTooltip(data, decorator, locale);
        decorateStatistics(data, decorator, locale);
    }

    private void decorateTitle(
            PredictiveStrengthResult.PredictiveStrengthData data,
            Decorator decorator,
            Locale locale) {
        decorate("predictive_strength_title",
                getPredictiveStrengthTitle(data, locale),
                decorator);
    }

    private void decorateTooltip(
            PredictiveStrengthResult.PredictiveStrengthData data,
            Decorator decorator,
            Locale locale) {
        decorate("tooltip",
                getPredictiveStrengthTooltip(data, locale),
                decorator);
    }

    private void decorateStatistics(
            PredictiveStrengthResult.PredictiveStrengthData data,
            Decorator decorator,
            Locale locale) {
        // The p-value and strength are stored unformatted. Only the text messages carry locale
        // formatting.
        decorate("predictive_strength_p_value", data.pValue, decorator);
        decorate("predictive_strength", data.strength, decorator);
    }

    /*
     * Returns predictive strength title based on whether a predictive relationship exists.
     */
    private String getPredictiveStrengthTitle(
            PredictiveStrengthResult.PredictiveStrengthData data,
            Locale locale) {
        // The branch depends only on hasPredictiveRelationship. The strength level is read only on
        // the relationship branch.
        if (data.hasPredictiveRelationship()) {
            return getTitleForPredictiveRelationship(data, locale);
        }
        return getTitleForNoPredictiveRelationship(data, locale);
    }

    private String getPredictiveStrengthTooltip(PredictiveStrengthResult.PredictiveStrengthData data,
                                                Locale locale) {
        if (data.hasPredictiveRelationship()) {
            return getMessageForPredictiveRelationship(data, locale);
        }
        return getMessageForNoPredictiveRelationship(data, locale);
    }

    private String getTitleForPredictiveRelationship(
            PredictiveStrengthResult.PredictiveStrengthData data,
            Locale locale) {
        List<String> factorNames = data.explanatoryNames;
        String targetName = data.targetName;
        // The strength is shown as a locale-dependent percentage string and passed as the last
        // message argument.
        String strengthPercentage = MessagesGeneratorCommon.formatAsPercentage(data.strength, locale);
        // The enum constant's name becomes the key suffix, so a level named L needs both
        // PREDICTIVE_STRENGTH_DECO_LONG_SINGLE_FACTOR_L and
        // PREDICTIVE_STRENGTH_DECO_LONG_TWO_FACTOR_L in the bundle.
        String strengthName = data.associationStrengthLevel.name();

        // Only the first two explanatory names are used. With names [A, B, C], the arguments are
        // A, B, target, percentage, and C is dropped.
        if (hasMultipleFactors(data)) {
            return getMessage("PREDICTIVE_STRENGTH_DECO_LONG_TWO_FACTOR_" + strengthName,
                    locale,
                    factorNames.get(0),
                    factorNames.get(1),
                    targetName,
                    strengthPercentage);
        }
        // This path requires at least one explanatory name. An empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return getMessage("PREDICTIVE_STRENGTH_DECO_LONG_SINGLE_FACTOR_" + strengthName,
                locale,
                factorNames.get(0),
                targetName,
                strengthPercentage);
    }

    private String getTitleForNoPredictiveRelationship(
            PredictiveStrengthResult.PredictiveStrengthData data,
            Locale locale) {
        List<String> factorNames = data.explanatoryNames;
        String targetName = data.targetName;

        // The no-relationship keys take the factor names and target only, with no percentage
        // argument.
        if (hasMultipleFactors(data)) {
            return getMessage("PREDICTIVE_STRENGTH_DECO_LONG_TWO_FACTOR_NO_RELATIONSHIP",
                    locale,
                    factorNames.get(0),
                    factorNames.get(1),
                    targetName);
        }
        return getMessage("PREDICTIVE_STRENGTH_DECO_LONG_SINGLE_FACTOR_NO_RELATIONSHIP",
                locale,
                factorNames.get(0),
                targetName);
    }

    /**
     * Builds the same key and arguments as getTitleForPredictiveRelationship, so a change to one
     * must be mirrored in the other to keep the title and tooltip in step.
     */
    private String getMessageForPredictiveRelationship(
            PredictiveStrengthResult.PredictiveStrengthData data,
            Locale locale) {
        List<String> factorNames = data.explanatoryNames;
        String targetName =  data.targetName;
        String strengthPercentage = MessagesGeneratorCommon.formatAsPercentage(data.strength, locale);
        String strengthName = data.associationStrengthLevel.name();

        if (hasMultipleFactors(data)) {
            return getMessage("PREDICTIVE_STRENGTH_DECO_LONG_TWO_FACTOR_" + strengthName,
                    locale,
                    factorNames.get(0),
                    factorNames.get(1),
                    targetName,
                    strengthPercentage);
        }
        return getMessage("PREDICTIVE_STRENGTH_DECO_LONG_SINGLE_FACTOR_" + strengthName,
                locale,
                factorNames.get(0),
                targetName,
                strengthPercentage);
    }

    /**
     * Mirrors getTitleForNoPredictiveRelationship, and is subject to the same single-factor
     * requirement of a non-empty name list.
     */
    private String getMessageForNoPredictiveRelationship(PredictiveStrengthResult.PredictiveStrengthData data,
                                                         Locale locale) {
        if (hasMultipleFactors(data)) {
            return getMessage("PREDICTIVE_STRENGTH_DECO_LONG_TWO_FACTOR_NO_RELATIONSHIP",
                    locale,
                    data.explanatoryNames.get(0),
                    data.explanatoryNames.get(1),
                    data.targetName);
        }
        return getMessage("PREDICTIVE_STRENGTH_DECO_LONG_SINGLE_FACTOR_NO_RELATIONSHIP",
                locale,
                data.explanatoryNames.get(0),
                data.targetName);
    }

    private String getMessage(String key, Locale locale, Object ... params) {
        // The bundle is looked up again for each message. The params are forwarded in order to
        // fill the template's placeholders.
        return messages.getMessageBundle(BUNDLE_NAME, locale).getMessage(key, params);
    }

    private static boolean hasMultipleFactors(PredictiveStrengthResult.PredictiveStrengthData data) {
        // Two or more names count as multiple, and exactly one selects the single-factor keys.
        return data.explanatoryNames.size() > 1;
    }

    /**
     * The argument's static type picks between this overload and the String one. Both write a
     * global decoration under the given key.
     */
    private static void decorate(String key, Number value, Decorator decorator) {
        decorator.decorateGlobal(key, value);
    }

    private static void decorate(String key, String value, Decorator decorator) {
        decorator.decorateGlobal(key, value);
    }

}
