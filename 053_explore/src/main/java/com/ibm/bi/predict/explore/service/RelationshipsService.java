/*
 * Handles a relationships request by turning its context into explore parameters and passing them,
 * with the request's data, to the explore service. Only the first request in the collection is
 * processed, and an empty collection yields an empty successful result. Several parameters sent to
 * the explore service are fixed here rather than taken from the request.
 */
package com.ibm.bi.predict.explore.service;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.explore.ExploreContext;
import com.ibm.bi.predict.explore.ExploreService;
import com.ibm.bi.predict.explore.result.ExploreResult;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.service.PredictServiceResponse;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class RelationshipsService implements PredictServiceFramework {

    private final static Logger logger = PredictLoggerFactory.getLogger(RelationshipsService.class);
    private final ExploreService exploreService;

    public RelationshipsService() {
        // Uses the instance returned by ExploreService.getService; the second constructor accepts
        // any ExploreService instead.
        this(ExploreService.getService());
    }

    public RelationshipsService(ExploreService exploreService) {
        this.exploreService = exploreService;
    }

    @Override
    public PredictServiceResponse run(Collection<PredictServiceRequest> requests, Locale locale) {

        // no requests - return empty with success status code
        if (requests.isEmpty()) {
            logger.warn("Received an empty request set");
            return new ExploreResult(StatusCode.SUCCESS, Collections.emptyList(),
                                     new ExploreContext());
        }

        // The collection's iteration order decides which request is handled, and any further
        // requests are ignored.
        PredictServiceRequest request = requests.iterator().next();
        return handleRequest(request);

    }

    private ExploreResult handleRequest(PredictServiceRequest request) {
        // The same provider supplies both the metadata passed to parameter building and the data
        // given to the explore run.
        return runExplorations(request.getData().asDataAccessProvider(), request);
    }

    private ExploreResult runExplorations(DataAccessProvider data, PredictServiceRequest request) {
        JSONObject params = makeRelationshipsParams(data.getMetaData(), request);
        return exploreService.runAlgorithms(data, params);
    }

    private JSONObject makeRelationshipsParams(MetaData metaData, PredictServiceRequest request) {
        try {
            JSONObject params = new JSONObject();
            // The cast expects a context built by RelationshipsContextFactory, and any other
            // context type fails with ClassCastException. A missing candidates or target value
            // raises BadParametersException, which is not caught here.
            RelationshipsContext context = ((RelationshipsContext)request.getContext());
            final List<String> candidatesIds = context.getCandidates().stream()
                .map(candidate -> candidate.id()).collect(Collectors.toList());
            // Version, locale, item count and sampledData are constants, not the request's own
            // values; only candidate ids, the target id and groupings come from the context.
            params.put("version", "1.0.2");
            params.put("candidates", candidatesIds);
            params.put("target", context.getTarget().id());
            params.put("locale", "");
            params.put("requestedItemCount", 0);
            params.put("groupings", context.getGroupings());
            params.put("sampledData", true);
            return params;
        } catch (JSONException e) {
            logger.warn("Failed to create JSON parameters for relationships service call. Reason: " + e.getMessage(), e);
            throw new PredictException(
                "Failed to create JSON parameters for relationships service call. Reason: " + e.getMessage(), e);
        }
    }

}
