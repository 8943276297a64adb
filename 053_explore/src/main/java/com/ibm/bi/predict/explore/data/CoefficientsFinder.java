/*
 * Reads regression coefficients from a recorded decorator value. The value's text is parsed as a
 * JSON array whose first object holds coefficients under the consecutive keys "a", "b" and so on.
 * Reading stops at the first missing key, so a value after a gap is ignored. JSON and number parse
 * failures are rethrown as IllegalArgumentException.
 */
package com.ibm.bi.predict.explore.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class CoefficientsFinder {

    private CoefficientsFinder() {
        // static utility class
    }

    public static double[] find(RecordingDecorator.Deco deco) {
        final List<Double> betas = new ArrayList<>();
        try {
            JSONArray fitArray = (JSONArray) JSON.parse(deco.value.toString());
            JSONObject fit = fitArray.getJSONObject(0);
            // The final name acts as a terminator, so that looking up the next name after "h"
            // stays inside the array.
            String[] betaNames = {
                "a", "b", "c", "d", "e", "f", "g", "h", "end-marker"
            };
            int i = 0;
            String name = betaNames[i];
            while (fit.has(name)) {
                String beta = fit.getString(name);
                betas.add(Double.parseDouble(beta));
                i++;
                name = betaNames[i];
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("No coefficients array found", e);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid number found in coefficients array", e);
        }

        return betas.stream().mapToDouble(d -> d).toArray();
    }
}
