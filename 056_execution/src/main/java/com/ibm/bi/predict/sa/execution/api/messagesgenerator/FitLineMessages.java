/*
 * Builds one caption per fitted line in a fit-line result. getMessagesForFitLine checks that a
 * non-empty result holds a list and maps each line through getCaptionForFitLine. That method picks
 * a short message from the equation type and a long message whose key comes from
 * getFitLineMessageKey. The long message uses one of four argument layouts, depending on whether
 * the line is grouped (it has a category name) and whether its type is NONE, which has no
 * equation.
 */
package com.ibm.bi.predict.sa.execution.api.messagesgenerator;

import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.impl.types.FitLineType;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.FitLineResult;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

class FitLineMessages {

    private FitLineMessages() {
    }

    static List<Caption> getMessagesForFitLine(AnnotationResult<?> result,
                                               MessageService.MessageBundle messageBundle,
                                               Locale locale) {
        // An empty result skips this type check. A non-empty result must carry a list, or the
        // shared illegal-argument exception is thrown.
        if (!result.isEmpty() && !(result.getResult() instanceof List<?>)) {
            throw MessagesGeneratorCommon.illegalArgument();
        }

        List<FitLineResult.FitLineData> fitLineData = (List<FitLineResult.FitLineData>) result.getResult();


        // Captions keep the order of the line list, one caption per line.
        return fitLineData.stream()
                .map(lineData -> getCaptionForFitLine(lineData, messageBundle, locale))
                .collect(Collectors.toList());
    }

    private static Caption getCaptionForFitLine(FitLineResult.FitLineData lineData,
                                                MessageService.MessageBundle messageBundle,
                                                Locale locale) {

        String shortMessage = MessagesGeneratorCommon.getShortMessage(messageBundle, "FIT_LINE_" + lineData.equation.getType());
        String responseName = lineData.responseName;
        String explanatoryName = lineData.explanatoryName;
        String groupName = lineData.groupName;
        String categoryName = lineData.categoryName;

        // A non-null category name marks a grouped line. getFitLineMessageKey uses the same test,
        // which keeps the key and the arguments in step, because grouped keys expect the group and
        // category names first.
        boolean grouping = lineData.categoryName != null;
        String fitLineMessageKey = getFitLineMessageKey(lineData);
        // The equation text is built for every type but is passed only in the branches that are
        // not NONE.
        String equation = lineData.equation.getEquation(locale);
        if (grouping) {
            // The raw category name goes to the shared helper as a one-element list, and the
            // helper's first element replaces it.
            List<String> categoryNameOrNoValue = MessagesGeneratorCommon.getCategoryNames(Arrays.asList(categoryName), messageBundle);
            categoryName = categoryNameOrNoValue.get(0);
        }

        String longMessage;
        // The QUADRATIC branches pass the same arguments as the last two branches. Only the
        // message key tells them apart.
        if (lineData.equation.getType() == FitLineType.QUADRATIC && grouping) {
            longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, fitLineMessageKey, groupName, categoryName, responseName, explanatoryName, equation);
        } else if (lineData.equation.getType() == FitLineType.QUADRATIC) {
            longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, fitLineMessageKey, responseName, explanatoryName, equation);
            // there is no equation for fit line none, so the parameters are different
        } else if (lineData.equation.getType() == FitLineType.NONE && grouping) {
            longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, fitLineMessageKey, groupName, categoryName, responseName, explanatoryName);
        } else if (lineData.equation.getType() == FitLineType.NONE) {
            longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, fitLineMessageKey, responseName, explanatoryName);
        } else if (grouping) {
            longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, fitLineMessageKey, groupName, categoryName, responseName, explanatoryName, equation);
        } else {
            longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, fitLineMessageKey, responseName, explanatoryName, equation);
        }
        // Locale formatting is applied after all the arguments have been filled in.
        longMessage = MessagesGeneratorCommon.formatLongMessage(longMessage, locale);
        return new Caption(shortMessage, longMessage);
    }

    /**
     * Builds the key as FIT_LINE_<type>, adds _GROUP for grouped lines, then adds _<strength name>
     * unless the type is NONE. For example, an ungrouped NONE line gives FIT_LINE_NONE, while a
     * grouped line of another type gives FIT_LINE_<type>_GROUP_<strength name>.
     */
    private static String getFitLineMessageKey(FitLineResult.FitLineData lineData) {
        boolean isGrouped = lineData.categoryName != null;
        String fitLineMessageKey = "FIT_LINE_" + lineData.equation.getType();
        if (isGrouped) {
            fitLineMessageKey += "_GROUP";
        }
        // there are no strengths for none, only the basic key is right
        if (lineData.equation.getType() != FitLineType.NONE) {
            // The strength is read only for types other than NONE, so a NONE line's strength is
            // never used.
            fitLineMessageKey += "_" + lineData.strength.name();
        }
        return fitLineMessageKey;
    }

}
