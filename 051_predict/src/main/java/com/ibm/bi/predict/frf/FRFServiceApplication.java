/*
 * Supplies the JAX-RS classes for the Fast Relevant Field service: the JSON error mapper, the
 * Jackson JSON provider and the recommendations resource. It writes a startup log line each time
 * the set is requested.
 */
package com.ibm.bi.predict.frf;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.ibm.bi.predict.ServiceRegistration;
import com.ibm.bi.predict.frf.resource.FRFResource;
import com.ibm.bi.predict.sa.api.error.JsonProcessingExceptionMapper;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FRFServiceApplication implements ServiceRegistration {

    private static final Logger logger = LoggerFactory.getLogger(FRFServiceApplication.class);

    @Override
    public Set<Class<?>> register() {
        logger.info("*** Starting Fast Relevant Field service application");
        return setOf (
                JsonProcessingExceptionMapper.class,
                JacksonJaxbJsonProvider.class,
                FRFResource.class
        );
    }
}
