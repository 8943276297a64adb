/*
 * Registers the suggestion service's JAX-RS components: register() logs a startup message and
 * returns one set holding the Jackson JSON provider, the annotations resource and a constraint
 * violation exception mapper.
 */
package com.ibm.bi.predict.sa.suggestion;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.ibm.bi.predict.ServiceRegistration;
import com.ibm.bi.predict.sa.suggestion.api.resource.AnnotationsResource;
import com.ibm.bi.predict.sa.suggestion.api.validation.ConstraintViolationExceptionMapper;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Set;

/**
 * Contains definition of application programming interface (API) including routes, request validation and response writing.
 */
public class SuggestionServiceApplication implements ServiceRegistration {

    private static final Logger logger = PredictLoggerFactory.getLogger(SuggestionServiceApplication.class);

    @Override
    public Set<Class<?>> register() {
        logger.info("*** Starting suggestion service application");
        // The mapper is registered alongside the resource so that failures of the @Valid check on
        // AnnotationsResource requests are handled by it.
        return setOf(JacksonJaxbJsonProvider.class, AnnotationsResource.class, ConstraintViolationExceptionMapper.class);
    }
}
