/*
 * Turns a list of fit line results into two decorations on one column. The first is a JSON array
 * string holding one object per line, with category labels, explanatory name and coefficients. The
 * second is a tooltip that joins each line's localized equation with "; ". Nothing is written when
 * the result is empty.
 */
package com.ibm.bi.predict.sa.execution.annotation.decorations;

import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.sa.execution.annotation.DecorationStrategy;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.FitLineResult;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * A decoration strategy for drawing regression fit lines.
 *
 */
public class FitLineDecoration implements DecorationStrategy<List<FitLineResult.FitLineData>> {

    private static final Logger log = PredictLoggerFactory.getLogger(FitLineDecoration.class);
    /**
     * Column that receives both the fitLine and the tooltip decorations.
     */
    private int targetIndex;

    public FitLineDecoration(int targetIndex, MessageService messageService) {
        this.targetIndex = targetIndex;
    }


    @Override
    public void decorate(Decorator decorator, AnnotationResult<List<FitLineResult.FitLineData>> result, Locale locale) {
        if (!result.isEmpty()) {

            List<FitLineResult.FitLineData> data = result.getResult();
            decorator.decorateColumn(targetIndex, "fitLine", getCoefficientsDecoration(data, locale));
            decorator.decorateColumn(targetIndex, "tooltip", getTooltip(data, locale));
        }
    }


    private String getCoefficientsDecoration(List<FitLineResult.FitLineData> result, Locale locale) {

        JSONArray out = new JSONArray();
        // Objects appear in the array in the same order as the result list.
        result.forEach(f -> out.add( getFitLineObj(f)));
        return out.toString();
    }

    /**
     * Coefficients are mapped by position to these keys, so a line may carry at most three
     * coefficients. A fourth would index past this array and throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] coefficientNames = {"a", "b", "c"};

    private JSONObject getFitLineObj(FitLineResult.FitLineData f) {
        JSONObject fitLineObj = new JSONObject();
        try {
            // The category and categoryId keys are left out entirely when null, so readers of the
            // JSON must treat them as optional.
            if (f.categoryName != null)
                fitLineObj.put("category", getStringOrEmpty(f.categoryName));
            if (f.categoryIdentifier != null)
                fitLineObj.put("categoryId", getStringOrEmpty(f.categoryIdentifier));
            fitLineObj.put("explanatoryName", f.explanatoryName);

            for (int i = 0; i < f.coefficients.length; i++) {
                fitLineObj.put(coefficientNames[i], f.coefficients[i]);
            }
            // Every object gets "m" set to 0, whatever the input.
            fitLineObj.put("m", 0);
        }   catch (JSONException e) {
            log.error("IllegalDataAccessRequest during attempt to write fit line decoration");
            // A JSONException is rethrown as IllegalDataAccessRequest, so the whole decorate call
            // fails instead of writing a partial array.
            throw new IllegalDataAccessRequest("Attempting to put bad values to JSONObject", e);
        }
        return fitLineObj;
    }

    private String getStringOrEmpty(String s) {
        // A fixed sentinel that marks a category without a value is replaced by the empty string.
        // Any other value, including the empty string, passes through unchanged.
        return "PREDICTNOVALUECAT_4847aaa3-2eac-4489-b1d8-1ebc8146f1aa_PREDICTNOVALUECAT".equals(s)? "" : s;
    }

    private static String getTooltip(List<FitLineResult.FitLineData> fitLineData, Locale locale) {
        // For two lines whose equations render as "y = 2x" and "y = 3x", the tooltip is "y = 2x; y
        // = 3x".
        return fitLineData.stream().map(d -> d.equation.getEquation(locale)).collect(Collectors.joining("; "));
    }
}
