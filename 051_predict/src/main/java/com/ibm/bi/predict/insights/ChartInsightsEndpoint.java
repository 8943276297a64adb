/*
 * Sets up the chart-insights endpoint by filling in the hooks of PredictServiceEndpoint: its name,
 * logger, validator, request factory and service framework. The validator, request-factory and
 * framework hooks return a new instance on every call. The nested factory accepts a request that
 * carries either a finished tree under 'results' or chart data under 'data' or 'dataset'.
 */
package com.ibm.bi.predict.insights;

import com.ibm.bi.predict.endpoint.DataAndParamsRequestFactory;
import com.ibm.bi.predict.endpoint.PredictServiceEndpoint;
import com.ibm.bi.predict.endpoint.PredictServiceRequestsFactory;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.explore.ChartInsightService;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.ChartInsightsContextFactory;
import com.ibm.bi.predict.explore.resource.ChartInsightsResourceValidator;
import com.ibm.bi.predict.service.DataProvider;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.validation.JsonValidator;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.ws.rs.Path;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

@Path("chart-insights")
public class ChartInsightsEndpoint extends PredictServiceEndpoint {

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(ChartInsightsEndpoint.class);

    @Override
    protected String serviceName() {
        return "chart-insights";
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected PredictServiceRequestsFactory requestsFactory(Map<String, Object> extraInfo, Locale locale) {
        return new ChartInsightsRequestsFactory();
    }

    @Override
    protected PredictServiceFramework serviceFramework(Map<String, Object> extraInfo, Locale locale) {
        return new ChartInsightService();
    }

    @Override
    protected JsonValidator getValidator() {
        return new ChartInsightsResourceValidator();
    }

    static class ChartInsightsRequestsFactory extends DataAndParamsRequestFactory {

        public ChartInsightsRequestsFactory() {
            super(new ChartInsightsContextFactory());
        }

        @Override public List<PredictServiceRequest>
        getRequests(JSONObject request, Locale locale, Map<String,Object> extraInfo) {
            // A body with a 'results' key skips the inherited data-and-params handling and becomes
            // a single tree request, even if it also has 'data'.
            if (request.containsKey("results")) {
                return getTreeRequest(request, locale, extraInfo);
            }
            return super.getRequests(request, locale, extraInfo);
        }

        @Override public Object getData(JSONObject request) throws JSONException {
            // 'data' takes precedence over 'dataset' when both are present. A body with neither is
            // rejected with BadParametersException instead of returning null.
            if (request.containsKey("data")) {
                return request.get("data");
            }
            if (request.containsKey("dataset")) {
                return request.get("dataset");
            }
            throw new BadParametersException("Request must have 'data' or 'dataset'");
        }

        private List<PredictServiceRequest> getTreeRequest(JSONObject request, Locale locale, Map<String, Object> extraInfo) {
            ChartInsightsContext context = new ChartInsightsContext();
            context.setTree(request);
            // The whole request becomes the context's tree, and the data supplier returns null, so
            // no data is supplied. The cast gives the lambda its Supplier<DataProvider> target
            // type.
            return Collections.singletonList(new PredictServiceRequest((Supplier<DataProvider>) () -> null, context, locale, extraInfo));
        }
    }
}
