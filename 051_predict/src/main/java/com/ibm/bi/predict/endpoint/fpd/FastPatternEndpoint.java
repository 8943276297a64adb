/*
 * Exposes the fast pattern detection service as a REST resource by supplying the base endpoint
 * with a name, a logger, a request factory and a service framework. Each request factory fetches
 * its data through a QueryService built from the call's extra info, and its contexts through a
 * FastPatternContext filled from the request parameters.
 */
package com.ibm.bi.predict.endpoint.fpd;

import com.ibm.bi.predict.endpoint.PredictServiceEndpoint;
import com.ibm.bi.predict.endpoint.PredictServiceRequestsFactory;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.FastPatternService;
import com.ibm.bi.predict.service.PredictContextFactory;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.thirdparty.QueryService;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.wordnik.swagger.annotations.Api;

import java.util.Locale;
import java.util.Map;

import javax.ws.rs.Path;

@Api(value = "/fast-pattern", description = "Fast pattern endpoint.")
@Path("fastpattern")
public class FastPatternEndpoint extends PredictServiceEndpoint {

    private static final Logger log = PredictLoggerFactory.getLogger(FastPatternEndpoint.class);

    @Override
    protected String serviceName() {
        return "fast-pattern-detection-service";
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    protected PredictServiceRequestsFactory requestsFactory(Map<String, Object> extraInfo, Locale locale) {
        // The servlet request must be present in the extra info, because the QueryService built
        // below is constructed from that same map.
        if (!extraInfo.containsKey("httpServletRequest")) {
           throw new BadParametersException("Missing required parameter: httpServletRequest");
        }
        final QueryService queryService = new QueryService(extraInfo);
        // Data context properties are loaded from the parameters first, and then the same
        // parameters are mixed into the context.
        final PredictContextFactory contextFactory =
                parameters -> new FastPatternContext().loadDataContextProperties(parameters).mixinParameters(parameters);
        return new FastPatternRequestsFactory(contextFactory, queryService);
    }

    @Override
    protected PredictServiceFramework serviceFramework(Map<String, Object> extraInfo, Locale locale) {
        return FastPatternService.getService();
    }

}
