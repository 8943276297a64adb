/*
 * Turns a fast pattern JSON request body into service requests. When the body carries only
 * parameters, the data is queried lazily through the QueryService.
 */
package com.ibm.bi.predict.endpoint.fpd;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.endpoint.DataAndParamsRequestFactory;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.service.DataProvider;
import com.ibm.bi.predict.service.PredictContextFactory;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.thirdparty.QueryService;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class FastPatternRequestsFactory extends DataAndParamsRequestFactory {

    private static final Logger logger = PredictLoggerFactory.getLogger(FastPatternRequestsFactory.class);

    private final QueryService queryService;

    public FastPatternRequestsFactory(PredictContextFactory contextFactory, QueryService queryService) {
        super(contextFactory);
        this.queryService = queryService;
    }

    @Override
    public List<PredictServiceRequest> getRequests(JSONObject request, Locale locale, Map<String, Object> extraInfo) {
        // A body with both data and params goes to the superclass. A body with params alone gives
        // one request whose data is fetched later. Anything else, including a body with only data,
        // is rejected.
        if (request.has("data") && request.has("params")) {
            return super.getRequests(request, locale, extraInfo);
        } else if (request.has("params")) {
            final Context context = getContext(request);
            return Collections.singletonList(new PredictServiceRequest(
                    fetchData(context), context, locale, extraInfo));
        } else {
            throw new PredictException("Unknown request structure");
        }
    }

    /**
     * The query runs only when the returned supplier is invoked, not when the request is built.
     * The cast requires the context factory to produce FastPatternContext instances.
     */
    private Supplier<DataProvider> fetchData(Context theContext) {
        final FastPatternContext context = (FastPatternContext) theContext;
        return () -> DataProvider.fromDataAccessProvider(
                queryService.getData(context.getDataSetId(),
                        context.getTarget().get(),
                        context.getInputs().get()));
    }

    /**
     * A missing or non-object params field fails as BadParametersException. A JSONException from
     * the context factory is logged and rethrown as PredictException.
     */
    private Context getContext(JSONObject request) {
        final JSONObject params = getRequiredJSONObject(request, "params");
        try {
            return contextFactory.make(params);
        } catch (JSONException e) {
            logger.warn("Failed to create relationships context. Reason: " + e.getMessage(), e);
            throw new PredictException("Failed to create relationships context. Reason: " + e.getMessage(), e);
        }
    }
    /**
     * Any failure to read the key, whether it is absent or is not an object, becomes a
     * BadParametersException that names the key.
     */
    public static JSONObject getRequiredJSONObject(final JSONObject obj, final String key) {
        try {
            return obj.getJSONObject(key);
        } catch (Exception e) {
            throw new BadParametersException("Required field '" + key + "' missing or not JSONObject", e);
        }
    }
}
