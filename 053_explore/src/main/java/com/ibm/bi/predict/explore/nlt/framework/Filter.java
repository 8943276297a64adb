package com.ibm.bi.predict.explore.nlt.framework;

import java.util.List;

/**
 * Represents a Filter of the NLT framework
 * 
 * @param <T> the type of content in the filter
 */
@FunctionalInterface
public interface Filter<T extends RequestProvider> {
    
    /**
     * Applies the filter to the given list.
     *
     * @param items the items to filter
     * @return must not be null
     */
    public List<T> filter(List<T> items);
}
