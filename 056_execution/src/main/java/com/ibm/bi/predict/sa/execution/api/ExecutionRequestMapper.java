/*
 * Turns a JSON execution request into one or more PredictServiceRequest objects. The input is
 * validated first, then concepts are parsed per dataset ID. A top-level "data" object yields
 * exactly one request, and otherwise each entry of the "dataset" array yields its own request. For
 * each dataset the injected factory builds a DataAccessProvider from that dataset's JSON and
 * concepts. Its metadata is then used to turn entries of params.annotations into suggested
 * annotations, which are carried in an ExecutionContext together with the original input. The
 * lookup helpers convert JSONException into IllegalArgumentException naming the missing key or
 * index.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.json.JsonConceptParser;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.service.DataProvider;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Maps JSON request inputs into execution requests.
 */
public class ExecutionRequestMapper {
    private static final Logger log = PredictLoggerFactory.getLogger(ExecutionRequestMapper.class);

    /**
     * These keys are package-private so ExecutionRequestValidator checks the input under the same
     * names that this mapper reads.
     */
    static final String DATA_KEY = "data";
    static final String DATASET_KEY = "dataset";
    static final String DATASETID_KEY = "datasetId";
    static final String DATAITEMS_KEY = "dataItems";
    static final String PARAMS_KEY = "params";
    static final String ANNOTATIONS_KEY = "annotations";

    /**
     * Builds one DataAccessProvider per dataset, from the dataset JSON wrapped in JsonInputData
     * and that dataset's column-to-concepts map.
     */
    private final DataAccessProviderFactory<JSONObject> dataProviderFactory;

    public ExecutionRequestMapper(final DataAccessProviderFactory<JSONObject> dataProviderFactory) {
        this.dataProviderFactory = dataProviderFactory;
    }

    // Transform the JSON input into a list of execution requests.
    public List<PredictServiceRequest> mapJsonToRequests(final JSONObject input, final Locale locale,
                                                         final Map<String, Object> extraInfo) {
        log.debug("Mapping JSON input to execution requests");

        final ExecutionRequestValidator validator = new ExecutionRequestValidator();
        // Must run before any lookup below, because the mapping relies on params.annotations and
        // on "data" or "dataset" having the shapes the validator checks.
        validator.validate(input); // throws exception if problems

        // Timing starts here and is closed by perfStop once every request is built.
        log.perfStart();
        // datasetConceptsMap is a map from data set ID to a map that maps from column name to a list of concepts
        Map<String, Map<String, List<Tuple<String, Double>>>> datasetConceptsMap = JsonConceptParser.parseConcepts(input);

        List<PredictServiceRequest> ret;
        // "data" takes priority: an input holding both {"data":{...}} and a two-entry "dataset"
        // array still yields a single request, and the array is not mapped.
        if (input.containsKey(DATA_KEY)) {
            ret = Collections.singletonList(getRequestForSingleDataSets(input, datasetConceptsMap, locale, extraInfo));
        } else {
            ret = getRequestsForMultipleDataSets(input, datasetConceptsMap, locale, extraInfo);
        }
        log.perfStop("Completed mapping of JSON input to execution requests - numRequests=" + ret.size());

        return ret;
    }

    // Get a list of requests for an input that contains multiple datasets
    private List<PredictServiceRequest> getRequestsForMultipleDataSets(final JSONObject input,
                                                                       final Map<String, Map<String, List<Tuple<String, Double>>>> datasetConceptsMap,
                                                                       final Locale locale,
                                                                       final Map<String, Object> extraInfo) {
        // Each array element becomes one request, in array order; an empty array yields an empty
        // list.
        JSONArray dataSets = getArray(input, DATASET_KEY);
        final List<PredictServiceRequest> requests = new ArrayList<>();
        for (int i = 0; i < dataSets.size(); i++) {
            JSONObject dataSet = getObject(dataSets, i);
            // Here datasetId is required, and getString throws IllegalArgumentException when it is
            // absent, unlike the single-dataset path, which tolerates a missing ID.
            String dataSetId = getString(dataSet, DATASETID_KEY);
            // get the concepts for the data set that we're processing now - can be empty map if none defined
            Map<String, List<Tuple<String, Double>>> conceptsMap = datasetConceptsMap.getOrDefault(dataSetId, Collections.emptyMap());
            // The provider is built before the suggestions because annotation parsing needs its
            // metadata.
            final DataAccessProvider dataAccessProvider = getDataAccessProvider(dataSet, conceptsMap);
            // The DataProvider itself is not built here but deferred through a Supplier.
            requests.add(new PredictServiceRequest(
                    dataProvider(dataAccessProvider),
                    getSuggestionsForDataSet(input, dataSetId, dataAccessProvider.getMetaData()),
                    locale,
                    extraInfo
            ));
        }
        return requests;
    }

    // Get a single request for an input that contains a single data set
    private PredictServiceRequest getRequestForSingleDataSets(final JSONObject input,
                                                              final Map<String, Map<String, List<Tuple<String, Double>>>> datasetConceptsMap,
                                                              final Locale locale,
                                                              final Map<String, Object> extraInfo) {
        JSONObject dataSet = getObject(input, DATA_KEY);
        // datasetId is optional for a single "data" object, since the validator does not require
        // it there; when it is absent, the default value is used for the concepts lookup.
        String dataSetId = dataSet.optString(DATASETID_KEY, "");
        // get the concepts for the data set that we're processing now - can be empty map if none defined
        Map<String, List<Tuple<String, Double>>> conceptsMap = datasetConceptsMap.getOrDefault(dataSetId, Collections.emptyMap());
        final DataAccessProvider dataAccessProvider = getDataAccessProvider(dataSet, conceptsMap);
        // Unlike the multi-dataset path, every annotation in params.annotations is attached here,
        // whatever datasetId it names.
        return new PredictServiceRequest(
                dataProvider(dataAccessProvider),
                getSuggestions(input, dataAccessProvider.getMetaData()),
                locale,
                extraInfo
        );
    }

    // Get the data access provider
    private DataAccessProvider getDataAccessProvider(final JSONObject dataSet,
                                                     final Map<String, List<Tuple<String, Double>>> conceptsMap) {
        return dataProviderFactory.make(new JsonInputData(dataSet), conceptsMap);
    }

    // Get any suggestions for the data set
    private ExecutionContext getSuggestionsForDataSet(final JSONObject input,
                                                      final String dataSetId,
                                                      final MetaData metadata) {
        // The full annotation list is re-read and scanned once per dataset, so the work grows with
        // datasets times annotations.
        final JSONArray suggestionsInput = getSuggestionsJson(input);

        // Kept as a HashSet, so annotations that compare equal collapse into one entry.
        Set<SuggestedAnnotation> suggestions = Sets.newHashSet();
        for (int i = 0; i < suggestionsInput.size(); i++) {
            JSONObject suggestion = getObject(suggestionsInput, i);
            // Every annotation must carry datasetId in this mode, even one meant for another
            // dataset, or the whole mapping fails with IllegalArgumentException.
            String suggestionDataSetId = getString(suggestion, DATASETID_KEY);
            // For example, with annotations for IDs "a", "b" and "a" and dataSetId "a", two
            // annotations are converted, both resolved against dataset a's metadata.
            if (dataSetId.equals(suggestionDataSetId)) {
                suggestions.add(newSuggestion(suggestion, metadata));
            }
        }
        ExecutionContext context = new ExecutionContext();
        context.setSuggestedAnnotations(suggestions);
        // The whole input, not just this dataset, is stored as the original request.
        context.setOriginalRequest(input);
        return context;
    }

    private ExecutionContext getSuggestions(final JSONObject input,
                                            final MetaData metadata) {
        final JSONArray suggestionsInput = getSuggestionsJson(input);

        Set<SuggestedAnnotation> suggestions = Sets.newHashSet();
        for (int i = 0; i < suggestionsInput.size(); i++) {
            JSONObject suggestion = getObject(suggestionsInput, i);
            suggestions.add(newSuggestion(suggestion, metadata));
        }
        ExecutionContext context = new ExecutionContext();
        context.setSuggestedAnnotations(suggestions);
        context.setOriginalRequest(input);
        return context;
    }

    /**
     * Defers creation: DataProvider.fromDataAccessProvider runs each time the consumer calls get,
     * not while the request is being mapped.
     */
    private Supplier<DataProvider> dataProvider(final DataAccessProvider dataAccessProvider) {
        return (() -> DataProvider.fromDataAccessProvider(dataAccessProvider));
    }

    /**
     * Wraps the checked JSONException in PredictException so the mapping methods need no throws
     * clause.
     */
    private static SuggestedAnnotation newSuggestion(final JSONObject suggestion, final MetaData metadata) {
        try {
            return SuggestedAnnotation.fromJson(suggestion, metadata);
        } catch (JSONException e) {
            throw new PredictException("Unexpected JSONException while creating suggested annotation", e);
        }
    }

    /**
     * Reads params.annotations, and throws IllegalArgumentException if either params or
     * annotations is absent or has the wrong type.
     */
    private static JSONArray getSuggestionsJson(final JSONObject input) {
        return getArray(getObject(input, PARAMS_KEY), ANNOTATIONS_KEY);
    }

    /**
     * These four helpers turn the checked JSONException from the JSON library into an unchecked
     * IllegalArgumentException whose message names the key or index.
     */
    private static JSONObject getObject(final JSONObject o, final String key) {
        try {
            return o.getJSONObject(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not find object key in input - key="+key, e);
        }
    }

    private static JSONObject getObject(final JSONArray a, final int index) {
        try {
            return a.getJSONObject(index);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not find object index in input - index="+index,e);
        }
    }

    private static String getString(final JSONObject o, final String key) {
        try {
            return o.getString(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not find key in input - key="+key,e);
        }
    }

    private static JSONArray getArray(final JSONObject o, final String key) {
        try {
            return o.getJSONArray(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not find array key in input - key="+key,e);
        }
    }
}
