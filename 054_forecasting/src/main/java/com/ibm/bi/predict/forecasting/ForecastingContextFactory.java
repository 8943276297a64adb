/*
 * Builds a new ForecastingContext for each call and fills it from the JSON parameters through
 * mixinParameters.
 */
package com.ibm.bi.predict.forecasting;

import com.ibm.bi.predict.service.PredictContextFactory;

import org.apache.commons.json.JSONObject;

public class ForecastingContextFactory implements PredictContextFactory {

    @Override
    public ForecastingContext make(JSONObject parameters) {
        final ForecastingContext context = new ForecastingContext();
        return context.mixinParameters(parameters);
    }

}
