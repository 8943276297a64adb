package com.ibm.bi.predict.explore.nlt.framework;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Processor of Request linking Analyzer, filtering and dispatcher.
 * 
 * @param <T> actual processor result type
 */
public abstract class Processor<T extends RequestProvider> {
    
    private final Analyzer<T> analyzer;
    private final Filtering<Operation<T>> operationFilter;
    private final Dispatcher<T> dispatcher;

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(Processor.class);

    public Processor(Context context) {
        // getDetectors and getFilters are called from this constructor, before subclass fields are
        // initialized, so overrides must not rely on the subclass's instance fields.
        this.analyzer = new Analyzer<>(getDetectors(context));
        this.operationFilter = new Filtering<>(getFilters());
        this.dispatcher = new Dispatcher<>();
    }
    
    /**
     * Returns the list of detectors to be used in this processor. The list
     * can be empty.
     * 
     * @param context the context to allow for a possible detector list optimization
     * @return the list of {@code Detector} for this Processor
     */
    public abstract List<Detector<T>> getDetectors(Context context) ;
    
   
    protected List<Filter<Operation<T>>> getFilters() {
        return Collections.emptyList();
    }

    /**
     * Returns the purpose for this processor used for display (e.g., "model fitting")
     * 
     * @return the purpose 
     */
    protected abstract String purpose();
    
    /**
     * Process a request to return a list of results.
     * 
     * @param request to process
     * @return the results, including any errors and warnings
     */
    public ProcessorResults<T> process(Request request) {
        return process(Collections.singleton(request));
    }

    public ProcessorResults<T> process(Collection<Request> requests) {

        LOGGER.perfStart();
        LOGGER.perfLog("Start process of " + purpose());
        // reduce merges each result into the first one. An empty collection yields empty results.
        ProcessorResults<Operation<T>> operations = requests.stream()
            .map(analyzer::process)
            .reduce(ProcessorResults::merge)
            .orElseGet(() -> new ProcessorResults<>());
            
        LOGGER.perfLog("Created operations");
    
        // Operations may contain errors/warnings to be reported that occurred in detectors, but we still filter
        // and process as normal

        operationFilter.process(operations);
        LOGGER.perfLog("Filtered operations");

        // Grouping relies on Request equality; Request defines no equals here, so operations group
        // by request instance. Dispatcher removes failing operations from these lists in place.
        Map<Request, List<Operation<T>>> map = operations.content()
                .stream()
                .collect(Collectors.groupingBy(Operation::getRequest));

        ProcessorResults<T> results = new ProcessorResults<>();
        
        // Each dispatch adds its content and warnings/errors to the results
        map.forEach((request, op) -> dispatcher.process(request, op, results));
        
        LOGGER.perfLog("Completed process of " + purpose());
        LOGGER.perfStop();
        
        // Now return the final content and any warnings/errors
        return results;
    }

}
