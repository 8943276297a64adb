/*
 * Registers the execution service's JAX-RS components: register() logs a startup message and
 * returns one set holding the JSON processing exception mapper, the Jackson JSON provider and the
 * execution resource.
 */
package com.ibm.bi.predict.sa.execution;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.ibm.bi.predict.ServiceRegistration;
import com.ibm.bi.predict.sa.api.error.JsonProcessingExceptionMapper;
import com.ibm.bi.predict.sa.execution.resource.ExecutionResource;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Set;

/**
 * Contains definition of application programming interface (API) including routes, request validation and response writing.
 */
public class ExecutionServiceApplication implements ServiceRegistration {

    private static final Logger logger = PredictLoggerFactory.getLogger(ExecutionServiceApplication.class);

    @Override
    public Set<Class<?>> register() {
        logger.info("*** Starting execution service application");
        // The set holds classes, not instances, so whoever consumes the registration decides how
        // each class is instantiated.
        return setOf(JsonProcessingExceptionMapper.class, JacksonJaxbJsonProvider.class, ExecutionResource.class);
    }
}
