/*
 * Exposes the relationships service as a REST resource built on the shared endpoint base. The base
 * obtains a request factory and a service framework from it for each call. The nested factory
 * turns JSON bodies into service requests. It either hands inline data to the superclass or defers
 * a QueryService fetch keyed by the dataset id, target and candidates taken from the relationships
 * context. Both factory methods reject calls whose extra info lacks the servlet request.
 */
package com.ibm.bi.predict.endpoint.relationships;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.endpoint.DataAndParamsRequestFactory;
import com.ibm.bi.predict.endpoint.PredictServiceEndpoint;
import com.ibm.bi.predict.endpoint.PredictServiceRequestsFactory;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.explore.service.RelationshipsContext;
import com.ibm.bi.predict.explore.service.RelationshipsContextFactory;
import com.ibm.bi.predict.explore.service.RelationshipsService;
import com.ibm.bi.predict.service.DataProvider;
import com.ibm.bi.predict.service.PredictContextFactory;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.thirdparty.QueryService;
import com.ibm.bi.predict.utils.JsonUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.wordnik.swagger.annotations.Api;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.ws.rs.Path;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

@Api(value = "/relationships", description = "manage relationships")
@Path("relationships")
public class RelationshipsEndpoint extends PredictServiceEndpoint {

    private static final Logger logger = PredictLoggerFactory.getLogger(RelationshipsEndpoint.class);

    @Override
    protected String serviceName() {
        return "relationships";
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected PredictServiceRequestsFactory requestsFactory(Map<String, Object> extraInfo, Locale locale) {
        // Checked before the QueryService is built, because that service is constructed from this
        // extra info map.
        if (!extraInfo.containsKey("httpServletRequest")) {
           throw new BadParametersException("Missing required parameter: httpServletRequest");
        }

        // Contexts come from a RelationshipsContextFactory, so the cast in fetchData holds for
        // contexts built here.
        return new RelationshipsRequestFactory(
                new RelationshipsContextFactory(),
                new QueryService(extraInfo)
        );
    }

    @Override
    protected PredictServiceFramework serviceFramework(Map<String, Object> extraInfo, Locale locale) {
        return makeRelationshipsService(extraInfo);
    }

    private PredictServiceFramework makeRelationshipsService(Map<String, Object> extraInfo) {
        // Repeats the servlet request check, so the service framework path also fails early with
        // BadParametersException when the request is absent.
        if (!extraInfo.containsKey("httpServletRequest")) {
           throw new BadParametersException("Missing required parameter: httpServletRequest");
        }
        return new RelationshipsService();
    }

    /**
     * Chooses how each request gets its data: inline data goes to the superclass, while a
     * params-only body builds a context and defers the data query.
     */
    static class RelationshipsRequestFactory extends DataAndParamsRequestFactory {

        private final QueryService queryService;

        public RelationshipsRequestFactory(PredictContextFactory contextFactory, QueryService queryService) {
            super(contextFactory);
            this.queryService = queryService;
        }

        @Override
        public List<PredictServiceRequest> getRequests(JSONObject request, Locale locale, Map<String, Object> extraInfo) {
            // A body with only data, or with neither field, ends in PredictException.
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
         * The supplier captures the context, and the dataset query runs only when the supplier is
         * invoked.
         */
        private Supplier<DataProvider> fetchData(Context theContext) {
            final RelationshipsContext context = (RelationshipsContext) theContext;
            return () -> DataProvider.fromDataAccessProvider(
                    queryService.getData(context.getDataSetId(),
                            context.getTarget(),
                            context.getCandidates()));
        }

        /**
         * A missing params object fails inside JsonUtils before the context factory is called.
         * Only JSONException from the factory is wrapped here.
         */
        private Context getContext(JSONObject request) {
            final JSONObject params = JsonUtils.getRequiredJSONObject(request, "params");
            try {
                return contextFactory.make(params);
            } catch (JSONException e) {
                logger.warn("Failed to create relationships context. Reason: " + e.getMessage(), e);
                throw new PredictException("Failed to create relationships context. Reason: " + e.getMessage(), e);
            }
        }
    }
}
