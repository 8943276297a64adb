/*
 * Each make call builds a new caller around whatever FastRelevantFieldService.getService returns.
 */
package com.ibm.bi.predict.frf.service;

import com.ibm.bi.predict.explore.frf.FastRelevantFieldService;

public class FRFServiceFactory {

    public FRFServiceCaller make() {
        FastRelevantFieldService service = FastRelevantFieldService.getService();
        return new FRFServiceCaller(service);
    }

}
