package com.ibm.bi.predict.sa.execution.annotation.result;

import com.ibm.bi.predict.algorithms.StatisticalDetails;

import java.util.ArrayList;
import java.util.List;

@FunctionalInterface
public interface AnnotationResult<T> {

    /**
     *
     * @return the result of calling the annotation, could be null of some types
     */
    T getResult();
    
    /**
     * 
     * @return true if this result has no meaningful contents
     */
    default boolean isEmpty(){
        return false;
    }
    
    /**
     * Each call builds a new empty list, so by default a result adds nothing to the statistical
     * details collected by ExecutionResult.
     */
    default List<StatisticalDetails> getStatisticalDetails(){

        return new ArrayList<>();
    }
}
