/*
 * Base for the key-driver computations: a subclass receives the prepared data, the run context and
 * the one-way key drivers through its constructor, then builds its list of key drivers in
 * getResults.
 */
package com.ibm.bi.predict.fastpattern.algorithm;

import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.fastpattern.keydrivers.OneWayKeyDriver;
import com.ibm.bi.predict.result.ExecutionResult;

import java.util.List;

public abstract class Algorithm<T extends ExecutionResult<List<KeyDriver>>> {
    protected final DataPrep dataPrep;
    protected final FastPatternContext context;
    protected final List<OneWayKeyDriver> oneway;
    
    /**
     * AlgorithmFactory looks up this exact three-argument signature by reflection, so each
     * subclass needs a constructor taking DataPrep, FastPatternContext and List.
     */
    public Algorithm(DataPrep dataPrep, FastPatternContext context, List<OneWayKeyDriver> oneway) {
        super();
        this.dataPrep = dataPrep;
        this.context = context;
        this.oneway = oneway;
    }

    /**
     * Obtain the results of the algorithm
     * 
     * @return a result holding a list of key drivers
     */
    public abstract T getResults();
    
}
