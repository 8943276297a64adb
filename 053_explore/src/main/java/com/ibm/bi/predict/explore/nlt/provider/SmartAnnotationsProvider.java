/*
 * Produces smart-annotation insights for a request in several steps. First it gets annotation
 * definitions from the annotation service, and drops time-series definitions for derived requests.
 * If a time-series definition remains, it fetches date concepts from the SmartsService and stores
 * them on the provider's metadata. It then executes the annotations and turns the results into
 * insights whose semantics use the response field and the numerical explanatory fields. When such
 * explanatory fields exist, it also adds decoration insights. runRequest converts any exception
 * from these steps into an error entry.
 */
package com.ibm.bi.predict.explore.nlt.provider;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.ChartInsights;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.OperationType;
import com.ibm.bi.predict.explore.nlt.smartannotations.AnnotationServiceCaller;
import com.ibm.bi.predict.explore.nlt.smartannotations.DecorationProcessor;
import com.ibm.bi.predict.explore.nlt.smartannotations.ExecutionResponseProcessor;
import com.ibm.bi.predict.explore.nlt.smartannotations.SAExecutionServiceCaller;
import com.ibm.bi.predict.sa.execution.annotation.result.ExecutionResult;
import com.ibm.bi.predict.sa.execution.api.ExecutionResponse;
import com.ibm.bi.predict.sa.suggestion.domain.Annotation;
import com.ibm.bi.predict.sa.suggestion.domain.Annotations;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleInsightType;
import com.ibm.bi.predict.sa.suggestion.service.AnnotationService;
import com.ibm.bi.predict.sa.suggestion.service.AnnotationsGenerator;
import com.ibm.bi.predict.sa.suggestion.service.DefinitionDrivenAnnotationService;
import com.ibm.bi.predict.sa.suggestion.service.JsonFileDefinitionLoader;
import com.ibm.bi.predict.thirdparty.smarts.Concept;
import com.ibm.bi.predict.thirdparty.smarts.SmartsModule;
import com.ibm.bi.predict.thirdparty.smarts.SmartsService;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.json.JSONException;

/**
 * A provider for smart annotations.
 * Runs the smart annotations rules for a data set and turns the results into chart insights.
 */
public class SmartAnnotationsProvider {

    /**
     * Shared by all instances; used for the missing-SmartsService warning and for errors recorded
     * by runRequest.
     */
    private final static Logger LOGGER = PredictLoggerFactory.getLogger(SmartAnnotationsProvider.class);

    /**
     * The service callers and processor are built once in the constructor and reused for every
     * request on this instance.
     */
    final AnnotationServiceCaller annotationCaller;
    final SAExecutionServiceCaller executionCaller;
    final ExecutionResponseProcessor responseProcessor;
    final Locale locale;

    /**
     * Create with default locale
     */
    public SmartAnnotationsProvider() {
        // The default locale is read once, at construction.
        this(Locale.getDefault());
    }

    /**
     * Create with specific locale
     *
     * @param locale desired locale
     */
    public SmartAnnotationsProvider(Locale locale) {
        // The annotation service loads its rule definitions through a JSON definition loader and
        // builds annotations with an AnnotationsGenerator.
        AnnotationService as = new DefinitionDrivenAnnotationService(
                new JsonFileDefinitionLoader(),
                new AnnotationsGenerator());
        annotationCaller = new AnnotationServiceCaller(as, locale);
        executionCaller = new SAExecutionServiceCaller(locale);
        responseProcessor = new ExecutionResponseProcessor();
        this.locale = locale;
    }

    /**
     * Run smart annotations providing a list of chart insights as the result.
     *
     * @param serviceParams the service parameters
     * @return insights, will contain the result of running the request along with any errors
     */
    public ChartInsights runRequest(Request serviceParams) {
        // The result is created before run(), so it can be returned even when run() fails.
        ChartInsights combined = new ChartInsights(serviceParams);
        try {
            combined.addAll(run(serviceParams));
        } catch (Exception e) {
            // Any exception, checked or runtime, becomes an error entry; insights are added only
            // if run() finishes, so a failure leaves none from this run.
            combined.addError("Error providing smart annotations", e, LOGGER);
        }
        return combined;
    }

    private List<ChartInsight> run(Request serviceParams) throws JSONException {
        DataAccessProvider provider = serviceParams.get(DataAccessProvider.class);
        ChartInsightsContext context = serviceParams.get(ChartInsightsContext.class);

        // call the annotation service (creates definitions)
        Annotations annotations = annotationCaller.run(provider, context);

        // Filtering happens before needsConcepts, so a derived request never triggers a concept
        // lookup.
        if (serviceParams.isDerived()) {
            // filter out any time-series definitions
            annotations = removeTimeseries(annotations);
        }

        // if there is time series present then retrieve concepts and add to the meta data
        if (needsConcepts(annotations)) {
            // The map is empty when no SmartsService is available, and that empty conversion is
            // still stored on the metadata.
            Map<String, List<Concept>> concepts = conceptsForDateFields(provider.getMetaData(), context);
            provider.getMetaData().setConcepts(convertConcepts(concepts));
        }

        // run the request against the execution service
        List<ExecutionResult> execResults = executionCaller.executeAllRequests(provider, annotations);

        // process the results of the execution service using the context of the annotation output
        // to create insight cards
        ExecutionResponse execResponse = executionCaller.processExecutionResults(execResults);

        // arrange the data references for key-driver analysis, response and explanatory
        MetaData metadata = provider.getMetaData();
        // Keeps the metadata indexes of fields that are both NUMERICAL and EXPLANATORY, in
        // metadata order.
        List<Integer> explanatoryIndexes = IntStream.range(0, metadata.fieldCount())
                .filter(idx -> isSuitableExplanatoryField(idx, metadata, context))
                .boxed().collect(Collectors.toList());

        // Can be null when no field has the RESPONSE role.
        String responseID = getResponse(metadata, context);
        String[] explanatory = explanatoryIndexes.stream()
                .map(metadata::getFieldIdentifier)
                .toArray(String[]::new);

        // Semantics from the execution results and the decorations share the same response and
        // explanatory field identifiers.
        InsightSemantics semantics = InsightSemantics.makeFor(OperationType.UNIQUE, responseID, explanatory);
        List<ChartInsight> insights = responseProcessor.createChartInsights(serviceParams, execResponse, execResults, semantics);

        // Decorations are skipped when there are no numerical explanatory fields; otherwise the
        // first such field is passed as the primary index.
        if (!explanatoryIndexes.isEmpty()) {
            DecorationProcessor decorationProcessor
                    = new DecorationProcessor(serviceParams, provider, explanatoryIndexes.get(0),
                    explanatoryIndexes, metadata);
            List<ChartInsight> decoInsights = decorationProcessor.createChartInsights();
            insights.addAll(decoInsights);
        }

        return insights;
    }

    private Map<String, List<Concept>> conceptsForDateFields(MetaData metadata, ChartInsightsContext context) {

        // Returns an empty map instead of failing, so the rest of the request still runs without
        // concepts.
        if (!hasSmartsService(context)) {
            LOGGER.warn("Smart Annotations request needs concepts, but SmartsService is not available in the request");
            return Collections.emptyMap();
        }

        SmartsService smartsService = context.getSmartsService();

        SmartsModule smartsModule;
        // A shaped module is looked up through its temporary module, any other through its module
        // id.
        if (context.getShapedModule()) {
            smartsModule = smartsService.smartsModuleByTempModule(context.getTempModule());
        } else {
            smartsModule = smartsService.smartsModuleByModuleId(context.getModuleId());
        }

        Map<String, List<Concept>> conceptsByField = new HashMap<>();
        for (int i = 0; i < metadata.fieldCount(); i++) {
            // Only DATETIME fields get concepts.
            if (metadata.getFieldType(i) == FieldType.DATETIME) {
                String id = metadata.getFieldIdentifier(i);
                Map<String, String> idMap = metadata.getUniqueIdentifiersMap(i);

                // With several unique identifiers, each one becomes its own key in the result.
                if (idMap.size() > 1) {
                    // if the field is derived there can be multiple unique identifiers,
                    // so get concepts for all unique identifiers to provide to Smart Annotations
                    for (String uniqueId : idMap.values()) {
                        conceptsByField.put(uniqueId, smartsModule.concepts(uniqueId));
                    }
                } else {
                    // use the unique identifier mapped to the field identifier, or null if there is none
                    String uniqueId = metadata.getUniqueIdentifiersMap(i).getOrDefault(id, null);
                    // The key can be null when the field identifier has no mapping; HashMap
                    // accepts a null key, and a later field of the same kind overwrites it.
                    conceptsByField.put(uniqueId, smartsModule.concepts(uniqueId));
                }
            }
        }

        return conceptsByField;
    }

    private boolean hasSmartsService(ChartInsightsContext context) {
        return context.getSmartsService() != null;
    }

    /**
     * Keeps each key and turns each Concept into an (id, confidence) tuple, in the library's
     * order.
     */
    private Map<String, List<Tuple<String, Double>>> convertConcepts(Map<String, List<Concept>> concepts) {
        // concepts from library -> concepts used by the rest of Predict
        Map<String, List<Tuple<String, Double>>> conceptsMap = new HashMap<>();
        for (Map.Entry<String, List<Concept>> entry : concepts.entrySet()) {
            String id = entry.getKey();
            List<Tuple<String, Double>> cs = entry.getValue().stream()
                    .map(c -> Tuple.of(c.id(), c.confidence())).collect(Collectors.toList());
            conceptsMap.put(id, cs);
        }
        return conceptsMap;
    }

    private Annotations removeTimeseries(Annotations annotations) {
        // Drops annotations whose type string equals the TIME_SERIES insight type.
        List<Annotation> filtered = annotations.annotations.stream()
                .filter(a -> !RuleInsightType.TIME_SERIES.toString().equals(a.getType()))
                .collect(Collectors.toList());
        // Captions and the message bundle carry over unchanged.
        return new Annotations(filtered, annotations.captions, annotations.messageBundle);
    }

    private boolean needsConcepts(Annotations annotations) {
        // Stops at the first time-series annotation; an empty list yields false.
        for (Annotation annotation : annotations.annotations) {
            if (annotation.getType().equals(RuleInsightType.TIME_SERIES.toString()))
                return true;
        }
        return false;
    }

    /**
     * Returns the first field, in metadata order, whose role is RESPONSE.
     */
    private String getResponse(MetaData metadata, ChartInsightsContext params) {
        for (int i = 0; i < metadata.fieldCount(); i++) {
            String id = metadata.getFieldIdentifier(i);
            if (params.getRole(id).equals(RoleType.RESPONSE))
                return id;
        }
        return null; // no response field identified
    }

    /**
     * A field must be numerical and have the EXPLANATORY role; a non-numerical explanatory field
     * is left out of both the semantics and the decorations.
     */
    private boolean isSuitableExplanatoryField(int idx, MetaData metadata, ChartInsightsContext params) {
        return metadata.getFieldType(idx) == FieldType.NUMERICAL &&
                params.getRole(metadata.getFieldIdentifier(idx)) == RoleType.EXPLANATORY;
    }

}
