/*
 * Exposes the execution service under the path "executions" by supplying the hooks
 * PredictServiceEndpoint asks for: a service name, a logger, a validator, a request factory and a
 * service framework. Incoming JSON is split into service requests by ExecutionRequestMapper, which
 * wraps each input's data and its concepts in a JsonDataAccessProvider. The requests then go to
 * one PredictServiceFramework created with the endpoint. The same framework and request factory
 * are returned for every call, whatever extraInfo and locale are passed in.
 */
package com.ibm.bi.predict.sa.execution2;

import com.ibm.bi.predict.dataaccess.json.JsonDataAccessProvider;
import com.ibm.bi.predict.endpoint.PredictServiceEndpoint;
import com.ibm.bi.predict.endpoint.PredictServiceRequestsFactory;
import com.ibm.bi.predict.sa.execution.api.ExecutionRequestMapper;
import com.ibm.bi.predict.sa.execution.resource.ExecutionResourceValidator;
import com.ibm.bi.predict.sa.execution.service.ExecutionServiceFactoryImpl;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.validation.JsonValidator;
import com.wordnik.swagger.annotations.Api;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.Path;

import org.apache.commons.json.JSONObject;

@Api(value = "/sa-executions", description = "endpoint for sa-executions")
@Path("executions")
public class SAExecutionEndpoint extends PredictServiceEndpoint {

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(SAExecutionEndpoint.class);

    /**
     * Created once per endpoint instance and shared by every request that instance serves.
     */
    private final PredictServiceFramework executionService = (new ExecutionServiceFactoryImpl()).make();
    private final ExecutionRequestMapper mapper = new ExecutionRequestMapper(
            (inputData, concepts) -> new JsonDataAccessProvider(inputData.getData(), concepts));
    /**
     * Adapter that hands request, locale and extraInfo straight to the mapper.
     */
    private final PredictServiceRequestsFactory requestsFactory = new PredictServiceRequestsFactory() {

        @Override
        public List<PredictServiceRequest> getRequests(JSONObject request, Locale locale, Map<String, Object> extraInfo) {
            return mapper.mapJsonToRequests(request, locale, extraInfo);
        }
    };

    @Override
    protected String serviceName() {
        return "executions";
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected PredictServiceRequestsFactory requestsFactory(Map<String, Object> extraInfo, Locale locale) {
        return requestsFactory;
    }

    @Override
    protected PredictServiceFramework serviceFramework(Map<String, Object> extraInfo, Locale locale) {
        return executionService;
    }

    /**
     * A new validator is built on each call; it requires data.dataItems and params.annotations
     * when the request has "data", and the dataset keys otherwise.
     */
    @Override
    protected JsonValidator getValidator() {
        return new ExecutionResourceValidator();
    }
}
