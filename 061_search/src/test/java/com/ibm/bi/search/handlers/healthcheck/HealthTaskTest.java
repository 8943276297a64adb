/*
 * Checks that the health probe task answers 503 when its handler belongs to a service that has not
 * been initialized.
 */
package com.ibm.bi.search.handlers.healthcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bi.search.async.SearchExecutor;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.util.RESTHelper;
import com.ibm.bi.search.util.TrustTokenAuthenticator;

import org.junit.jupiter.api.Test;

class HealthTaskTest {

    /** Until SearchService.initialize completes, the probes (like every task) answer 503. */
    @Test
    void probesAnswer503UntilTheServiceIsInitialized() throws Exception {
        // Built from anonymous subclasses and a null argument with no service initialization, so
        // the task's call hits the not-initialized branch.
        BaseHandler handler = new BaseHandler(new RESTHelper(), null, new TrustTokenAuthenticator(null) { }, new SearchExecutor()) { };
        assertEquals(503, HealthTask.create(handler).call().getStatus());
    }
}
