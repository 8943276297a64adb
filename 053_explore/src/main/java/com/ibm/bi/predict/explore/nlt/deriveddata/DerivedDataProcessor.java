/*
 * Supplies the detectors that derive extra requests from an existing request by re-aggregating its
 * data, and a context flag switches them on or off. When the flag is on, each request is offered
 * to one detector that collapses the data onto a single input field and one that swaps between sum
 * and average. When the flag is off, the processor contributes no detectors at all.
 */
package com.ibm.bi.predict.explore.nlt.deriveddata;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.explore.nlt.deriveddata.detectors.AggregateToOneInputDetector;
import com.ibm.bi.predict.explore.nlt.deriveddata.detectors.ChangeAggregationDetector;
import com.ibm.bi.predict.explore.nlt.framework.Detector;
import com.ibm.bi.predict.explore.nlt.framework.Processor;
import com.ibm.bi.predict.explore.nlt.framework.Request;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Processor that can create additional requests based on re-aggregations of
 * the existing request.
 */
public class DerivedDataProcessor extends Processor<Request> {

    public DerivedDataProcessor(Context context) {
        super(context);
    }

    @Override
    public List<Detector<Request>> getDetectors(Context exploreContext) {
        // The flag defaults to true, so re-aggregation runs unless the context explicitly sets it
        // to false.
        boolean enabled = exploreContext.getBoolean("insights-config.do_reaggregation", true);
        return enabled
            ? Arrays.asList(new AggregateToOneInputDetector(), new ChangeAggregationDetector())
            : Collections.emptyList();
    }

    @Override
    protected String purpose() {
        return "creating requests from existing requests";
    }
}
