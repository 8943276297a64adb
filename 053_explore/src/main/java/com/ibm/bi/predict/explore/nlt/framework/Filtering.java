package com.ibm.bi.predict.explore.nlt.framework;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.List;

/**
 * Filtering is a process that filters items as needed. Processor creates this class. 
 *
 * @param <T> Type of elements being processed
 */
public final class Filtering<T extends RequestProvider> {

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(Filtering.class);

    private final List<Filter<T>> filterFunctions;
    
    /**
     * Constructs a new Filtering process. Note that the list of filters may be
     * empty but cannot be null.
     * 
     * @param filterFunctions the functions needed for the filtering
     */
    public Filtering(List<Filter<T>> filterFunctions) {
        // An empty list is accepted and leaves the content untouched.
        this.filterFunctions = filterFunctions;
        if (filterFunctions == null) throw new IllegalArgumentException("List may be empty, but cannot be null");
    }

    /**
     * Applies the filters to the given input in the proper order indicated by
     * their index in the list. Filters with lower index will be applied first.
     * 
     * If errors occur on the application of a particular filter, it will have
     * no effect on the content, but processing will continue. The results
     * should indicate an error so the processor may flag this.
     * 
     * @param input is modified in place
     */
    public void process(ProcessorResults<T> input) {
        // Filters run in list order, and each filter sees the content left by the ones before it.
        filterFunctions.forEach(filter -> filterContent(filter, input));
    }
    
    private void filterContent(Filter<T> filter, ProcessorResults<T> items) {
        try {
            // Apply the filter and replace with the new set of requests on success
            List<T> list = filter.filter(items.content());
            items.replaceContent(list);
        } catch (Exception e) {
            // An exception leaves the content as it was before this filter, records an error, and
            // lets the next filter run.
            items.addError("Error applying filter: " + filter,  e, LOGGER);
        }
    } 
}
