/*
 * Exposes the forecasting service at the time series path. For each call it creates a
 * TimeSeriesRequestFactory and hands the base endpoint the service returned by
 * ForecastingIntegration.
 */
package com.ibm.bi.predict.endpoint.timeseries;

import com.ibm.bi.predict.endpoint.PredictServiceEndpoint;
import com.ibm.bi.predict.endpoint.PredictServiceRequestsFactory;
import com.ibm.bi.predict.forecasting.ForecastingIntegration;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.wordnik.swagger.annotations.Api;

import java.util.Locale;
import java.util.Map;

import javax.ws.rs.Path;

@Api(value = "/timeseries", description = "Time series endpoint.")
@Path("timeseries")
public class TimeSeriesEndpoint extends PredictServiceEndpoint {

    /**
     * Package-private, so other classes in this package can log through it.
     */
    static final Logger logger = PredictLoggerFactory.getLogger(TimeSeriesEndpoint.class);

    @Override
    protected String serviceName() {
        return "timeseries";
    }

    @Override
    protected PredictServiceRequestsFactory requestsFactory(Map<String, Object> extraInfo, Locale locale) {
        // No extra info is required here, and a fresh factory with its no-op context factory is
        // created for each call.
        return new TimeSeriesRequestFactory();
    }

    @Override
    protected PredictServiceFramework serviceFramework(Map<String, Object> extraInfo, Locale locale) {
        return ForecastingIntegration.getService();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
}
