/*
 * Joins a conversion function with a ChartInsightService. execute turns one ChartInsightsRequest
 * into a list of framework Requests and passes the whole list to runAll, whose single
 * ChartInsights result is returned.
 */
package com.ibm.bi.predict.explore.service;

import com.ibm.bi.predict.explore.ChartInsightService;
import com.ibm.bi.predict.explore.nlt.ChartInsights;
import com.ibm.bi.predict.explore.nlt.ChartInsightsRequest;
import com.ibm.bi.predict.explore.nlt.framework.Request;

import java.util.List;
import java.util.function.Function;

public class ExploreServiceCaller {
    private final ChartInsightService service;
    private final Function<ChartInsightsRequest, List<Request>> paramsFactory;

    public ExploreServiceCaller(ChartInsightService service, Function<ChartInsightsRequest,
        List<Request>> paramsFactory) {
        this.service = service;
        this.paramsFactory = paramsFactory;
    }

    public ChartInsights execute(ChartInsightsRequest request) {
        return service.runAll(paramsFactory.apply(request));
    }

    /**
     * Only checks that both parts were supplied; it calls neither of them.
     */
    public boolean isReady() {
        return service != null && paramsFactory != null;
    }
}
