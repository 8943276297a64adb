/*
 * Wraps a FastRelevantFieldService and hands its evaluate method either a ready FRFContext or bare
 * FRFParams, wrapping the bare parameters in a new context first.
 */
package com.ibm.bi.predict.frf.service;

import com.ibm.bi.predict.explore.frf.FastRelevantFieldService;
import com.ibm.bi.predict.explore.frf.framework.FRFContext;
import com.ibm.bi.predict.explore.frf.framework.FRFParams;
import com.ibm.bi.predict.explore.frf.framework.RelevantFieldsResult;

public class FRFServiceCaller {

    private final FastRelevantFieldService service;

    public FRFServiceCaller(FastRelevantFieldService service) {
        this.service = service;
    }

    public RelevantFieldsResult execute(FRFParams parameters) {
        return service.evaluate(new FRFContext().addParams(parameters));
    }

    public RelevantFieldsResult execute(FRFContext context) {
        return service.evaluate(context);
    }

    /**
     * Ready only means a non-null service was supplied; the service itself is not called.
     */
    public boolean isReady() {
        return service != null;
    }
}
