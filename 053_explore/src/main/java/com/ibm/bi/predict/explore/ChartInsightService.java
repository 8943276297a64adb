/*
 * Turns incoming service requests into chart insights. Each request runs through three stages:
 * derived-data generation, insight generation and a chain of post-processing filters. The public
 * entry converts and validates every request first, then runs each one and merges the per-request
 * results into one ChartInsights. Before processing, a request that carries a data access provider
 * is rebuilt around a recording decorator. A provider whose metadata reports clipped data skips
 * all stages and yields a single localized message insight instead. Subclasses can change the
 * filter chain by overriding getPostProcessors.
 */
package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.explore.data.RecordingDecorator;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.ChartInsights;
import com.ibm.bi.predict.explore.nlt.deriveddata.DerivedDataProcessor;
import com.ibm.bi.predict.explore.nlt.framework.Filter;
import com.ibm.bi.predict.explore.nlt.framework.Filtering;
import com.ibm.bi.predict.explore.nlt.framework.ProcessorResults;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.InsightsProcessor;
import com.ibm.bi.predict.explore.nlt.insights.postprocessors.PredictiveStrengthPostProcessor;
import com.ibm.bi.predict.explore.nlt.insights.postprocessors.RemoveDuplicateInsights;
import com.ibm.bi.predict.explore.nlt.insights.postprocessors.SpecialCasesFilter;
import com.ibm.bi.predict.messages.Messages;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.service.PredictServiceResponse;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONObject;

public class ChartInsightService implements PredictServiceFramework {
    private static final Logger LOGGER = PredictLoggerFactory.getLogger(ChartInsightService.class);
    
    /**
     * Run the Insight service, given a bunch of requests.
     * 
     * @param requests the requests to run through the insight engine.
     * @param locale not used; each request carries its own locale.
     * 
     * @return the list of insights created by the request.
     */
    @Override
    public PredictServiceResponse run(Collection<PredictServiceRequest> requests, Locale locale) {
        // An empty collection passes this check and gives an empty merged result, while a null
        // collection or any null element is rejected.
        if (!validRequests(requests)) {
            throw new IllegalArgumentException("Invalid list of requests");
        }
        // The list is collected before runAll starts, so a request with neither a provider nor a
        // tree throws before any insight work begins.
        return runAll(requests.stream().map(ChartInsightService::convertRequest).collect(Collectors.toList()));
    }
    
    /**
     * Run the Insight service.
     * 
     * @param requests the requests to run through the insight engine.
     * 
     * @return a list of Insight objects.
     * 
     * @throws IllegalArgumentException if the list of requests is null
     */
    public ChartInsights runAll(List<Request> requests) {
        if (requests == null) {
            throw new IllegalArgumentException("ChartInsightService: List of requests was null");
        }
        // The merged result is seeded from the first request, then the results of every request,
        // the first included, are merged in list order. An empty list gives an empty result.
        ChartInsights all = new ChartInsights(requests.isEmpty() ? null : requests.get(0));
        requests.forEach(request -> all.merge(run(request)));
        return all;
    }
    
    /**
     * Run the Insight service.
     * 
     * @param request the request to run through the insight engine.
     * 
     * @return a list of Insight objects.
     * 
     * @throws IllegalArgumentException if the request or its locale is null
     */
    public ChartInsights run(Request request) {
        LOGGER.debug("Start to run chart insight service");
        if (request == null) {
            throw new IllegalArgumentException("ChartInsightService: Request was null");
        }
        // The locale is required here because both the recording rewrap and the clipped-data
        // message lookup read it with get.
        if (request.get(Locale.class) == null) {
            throw new IllegalArgumentException("ChartInsightService: Locale was null");
        }
        // With a provider present, the request is rebuilt from the decorated provider, the context
        // and the locale. A tree-based request without a provider passes through unchanged.
        Request newParams = request.getOpt(DataAccessProvider.class).map(p -> wrapDecoratorWithRecording(request, p)).orElse(request);
        return runRequest(newParams);
    }
    
    /**
     * The provider takes priority: the tree is used only when the provider is null, and both null
     * throws. The cast fails with ClassCastException if the request's context is not a
     * ChartInsightsContext.
     */
    static Request convertRequest(PredictServiceRequest request) {
        DataAccessProvider provider = request.getData().asDataAccessProvider();
        ChartInsightsContext context = (ChartInsightsContext) request.getContext();
        JSONObject tree = context.getTree();
        Locale locale = request.getLocale();
        if (provider != null) {
            return RequestCreator.create(provider, context, locale);
        } else if (tree != null) {
            return RequestCreator.create(tree, locale);
        }
        throw new IllegalArgumentException("Illegal request, data access provider and tree are both null");
    }
    
    private static Request wrapDecoratorWithRecording(Request request, DataAccessProvider p) {
        return RequestCreator.create(RecordingDecorator.makeProviderWithBaseDecorator(p),
                request.get(ChartInsightsContext.class), request.get(Locale.class));
    }
    
    /**
     * A new list is built on each call, and Filtering receives the filters in this order:
     * predictive strength, special cases, duplicate removal.
     */
    protected List<Filter<ChartInsight>> getPostProcessors() {
        return Arrays.asList(
                new PredictiveStrengthPostProcessor(),
                new SpecialCasesFilter(),
                new RemoveDuplicateInsights());
    }
    
    private ChartInsights runRequest(Request request) {
        LOGGER.perfStart();
        LOGGER.perfLog("ChartInsightService called");
        // The clipped check comes before any derived-data work, and perfStop is called on this
        // early return to close the timing started above.
        if (isClippedData(request)) {
            LOGGER.debug("Not generating insights due to clipped data");
            LOGGER.perfStop();
            return getClippedDataInsight(request);
        }
        ChartInsightsContext context = request.get(ChartInsightsContext.class);
        ProcessorResults<Request> requests = new DerivedDataProcessor(context).process(request);
        // The original request is inserted at index 0, ahead of the derived ones, so it is
        // processed together with them. This needs content() to return a modifiable list.
        requests.content().add(0, request);
        LOGGER.perfLog("Requests generated, running {} requests", requests.content().size());
        ProcessorResults<ChartInsight> insightList = new InsightsProcessor(context).process(requests.content());
        // Messages raised while deriving requests are copied onto the insight results, so they
        // reach the returned ChartInsights.
        insightList.addMessagesFrom(requests);
        LOGGER.perfLog("Insights generated, {} insights", insightList.content().size());
        Filtering<ChartInsight> pp = new Filtering<>(getPostProcessors());
        // The return value of process is not used; the ChartInsights below is built from
        // insightList itself.
        pp.process(insightList);
        ChartInsights insights = new ChartInsights(insightList, request);
        LOGGER.perfStop("Post-processing complete, " + insights.content().size() + " insights");
        return insights;
    }
    
    /**
     * A request without a provider, such as a tree-based one, is never treated as clipped.
     */
    private boolean isClippedData(Request request) {
        Optional<DataAccessProvider> dap = request.getOpt(DataAccessProvider.class);
        if (dap.isPresent()) {
            return dap.get().getMetaData().isClippedData();
        } else {
            return false;
        }
    }
    
    /**
     * Builds one insight from the localized clipped-data message in the named bundle, with an
     * empty JSON object, the tags for the none type and empty semantics.
     */
    private ChartInsights getClippedDataInsight(Request request) {
        String key = "INSIGHTS_CLIPPED_DATA";
        String type = "INSIGHTS_NONE";
        String bundleName = "Predict_Insights";
        Messages messages = Messages.getMessagesFor(bundleName, request.get(Locale.class));
        ChartInsight insight = new ChartInsight(request, messages.get(key), new JSONObject(), Tag.getTags(type), type, InsightSemantics.empty());
        ProcessorResults<ChartInsight> results = new ProcessorResults<>();
        results.addAll(Arrays.asList(insight));
        return new ChartInsights(results, request);
    }
    
    private static boolean validRequests(Collection<PredictServiceRequest> requests) {
        return requests != null && requests.stream().allMatch(Objects::nonNull);
    }
}
