/*
 * Registers the explore service with the hosting application. On each call, register logs a
 * startup message and returns the set of classes to load: the JSON processing exception mapper,
 * the Jackson JSON provider and the chart insights resource.
 */
package com.ibm.bi.predict.explore;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.ibm.bi.predict.ServiceRegistration;
import com.ibm.bi.predict.explore.resource.ExploreResource;
import com.ibm.bi.predict.sa.api.error.JsonProcessingExceptionMapper;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Set;

public class ExploreServiceApplication implements ServiceRegistration {
    private static final Logger logger = PredictLoggerFactory.getLogger(ExploreServiceApplication.class);
    @Override
    public Set<Class<?>> register() {
        logger.info("*** Starting explore service application");
        return setOf(
            JsonProcessingExceptionMapper.class,
            JacksonJaxbJsonProvider.class,
            ExploreResource.class);
    }
}
