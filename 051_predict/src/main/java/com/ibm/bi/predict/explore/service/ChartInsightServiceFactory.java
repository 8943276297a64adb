/*
 * Builds ExploreServiceCaller objects whose conversion function turns one ChartInsightsRequest
 * into the list of framework Requests that ChartInsightService runs. Conversion first checks that
 * the JSON has a results array, a data object or a dataset array, with params of a matching kind.
 * It then takes one of three paths: a tree request is passed through whole, a request with several
 * datasets yields one Request per dataset, and any other request yields a single Request. Each
 * dataset Request pairs a data access provider with a context built from its params and the Smarts
 * service. The provider is chosen by whether the data is in the V2 result-set format.
 */
package com.ibm.bi.predict.explore.service;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.endorv2.EndorResultSetV2Parser;
import com.ibm.bi.predict.dataaccess.json.JsonDataAccessProvider;
import com.ibm.bi.predict.dataaccess.json.JsonHelpers;
import com.ibm.bi.predict.exceptions.InvalidDataException;
import com.ibm.bi.predict.explore.ChartInsightService;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.ChartInsightsContextFactory;
import com.ibm.bi.predict.explore.RequestCreator;
import com.ibm.bi.predict.explore.nlt.ChartInsightsRequest;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.thirdparty.BIService;
import com.ibm.bi.predict.thirdparty.smarts.RemoteSmartsService;
import com.ibm.bi.predict.thirdparty.smarts.SmartsService;
import com.ibm.bi.predict.types.DataItemType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class ChartInsightServiceFactory {
    private static final Logger LOG = PredictLoggerFactory.getLogger(ChartInsightServiceFactory.class);

    private static final String DICTIONARY_KEY = "dictionary";
    private static final String DATAITEMS_KEY = "dataItems";
    private static final String DATA_ITEM_TYPES_KEY = "dataItemsTypes";

    /**
     * The Smarts service is built over a BIService made from the HTTP context map, so each caller
     * is bound to that map.
     */
    public ExploreServiceCaller make(Map<String, Object> context) {
        BIService biService = new BIService(context);
        return make(new RemoteSmartsService(biService));
    }

    /**
     * The lambda captures smartsService, so every Request built by this caller shares the same
     * Smarts service.
     */
    public ExploreServiceCaller make(SmartsService smartsService) {
        return new ExploreServiceCaller(
                new ChartInsightService(), chartInsightsRequest -> makeChartInsightsRequestFromJSONRequest
                (chartInsightsRequest, smartsService));
    }

    static List<Request> makeChartInsightsRequestFromJSONRequest(ChartInsightsRequest request,
            SmartsService smartsService) {

        // Validation runs before any branching, so a null or malformed request throws
        // IllegalArgumentException or InvalidDataException before any Request is built.
        validateRequest(request);

        // Tree requests skip params parsing and the data access provider; RequestCreator receives
        // the whole JSON body and the locale.
        if (request.isTreeRequest()) {
            return Collections.singletonList(
                RequestCreator.create(request.fullRequest(), request.locale()));
        }

        if (request.hasMultipleDataSets()) {
            return getRequestForMultipleDataSets(request, smartsService);
        } else {
            return Collections.singletonList(getRequestForSingleDataSet(request, smartsService));
        }
    }

    private static void validateRequest(ChartInsightsRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Request must be non-null");
        }

        JSONObject fullJson = request.fullRequest();

        if (fullJson == null) {
            throw new InvalidDataException("Null request");
        }

        // At least one of the three inputs must be present with the right JSON type, so a dataset
        // given as an object or a data given as an array does not count.
        if (!JsonHelpers.hasArrayKey(fullJson, "dataset") && !JsonHelpers.hasObjectKey(fullJson, "data") && !JsonHelpers.hasArrayKey(fullJson, "results")) {
            throw new InvalidDataException("Missing required dataset, data, or results property");
        }

        // For a dataset array, params may be either an array or an object.
        if (JsonHelpers.hasArrayKey(fullJson, "dataset") && (!JsonHelpers.hasArrayKey(fullJson, "params") && !JsonHelpers.hasObjectKey(fullJson,  "params"))) {
            throw new InvalidDataException("Missing required params");
        }

        // For a data object, params must be an object; a request holding both a dataset array and
        // a data object must pass both checks.
        if (JsonHelpers.hasObjectKey(fullJson, "data") && !JsonHelpers.hasObjectKey(fullJson, "params")) {
            throw new InvalidDataException("Missing required params");
        }
    }

    private static Request getRequestForSingleDataSet(ChartInsightsRequest request,
            SmartsService smartsService) {
        return makeRequest(request.data(), request.params(), request.locale(), smartsService);
    }

    private static List<Request> getRequestForMultipleDataSets(ChartInsightsRequest request,
            SmartsService smartsService) {
        List<Request> requests = new ArrayList<>();
        // One Request is built for each dataset index from 0 to numDataSets() - 1, using the data
        // and params at that index; for example, three datasets give three Requests in the same
        // order.
        for (int i = 0; i < request.numDataSets(); i++) {
            requests.add(makeRequest(
                request.data(i), request.params(i), request.locale(), smartsService));
        }
        return requests;
    }

    private static Request makeRequest(
        JSONObject data, JSONObject params, Locale locale, SmartsService smartsService) {


        // Each Request gets its own context built from its params, with the shared Smarts service
        // attached.
        ChartInsightsContext context = ChartInsightsContextFactory.makeFromJson(params)
            .setSmartsService(smartsService);

        return RequestCreator.create(getDataAccessProvider(data, params), context, locale);
    }

    private static DataAccessProvider getDataAccessProvider(JSONObject data, JSONObject params) {
        // For V2 result-set data, the parser builds the provider from data and params; for other
        // data, the type map read from params is used, together with an empty third map.
        return EndorResultSetV2Parser.isV2Data(data)
            ? new EndorResultSetV2Parser(data, params).toDataAccessProvider()
            : new JsonDataAccessProvider(data, getDataTypeMapFromParams(params), Collections.emptyMap());
    }

    /**
     * Reads params.dictionary.dataItems and dataItemsTypes as parallel arrays and maps each item
     * name to its field type as a string. For example, dataItems ["Sales"] with dataItemsTypes [t]
     * gives Sales mapped to the field type of t. A null params value gives an empty map.
     */
    protected static Map<String, String> getDataTypeMapFromParams(JSONObject params) {
        if (params == null) {
            return Collections.emptyMap();
        }
        try {
            // Any JSONException raised by the reads in this block is logged and yields an empty
            // map, so the request does not fail.
            JSONObject dictionary = params.getJSONObject(DICTIONARY_KEY);
            // Without a types array there is nothing to map, so the provider gets no field types.
            if (!dictionary.containsKey(DATA_ITEM_TYPES_KEY)) {
                return Collections.emptyMap();
            }
            JSONArray dataItems = dictionary.getJSONArray(DATAITEMS_KEY);
            JSONArray dataItemTypes = dictionary.getJSONArray(DATA_ITEM_TYPES_KEY);
            Map<String, String> typeMap = new HashMap<>();
            // The loop is bounded by dataItems, so any types past its length are ignored, and a
            // repeated item name keeps the type at its last index.
            for (int i = 0; i < dataItems.size(); i++) {
                DataItemType dataItemType = DataItemType.fromString(dataItemTypes.getString(i));
                typeMap.put(dataItems.getString(i), dataItemType.toFieldType().toString());
            }
            return typeMap;
        } catch (JSONException e) {
            LOG.warn("JSONException while trying to read params object - reason={}", e.getLocalizedMessage());
            return Collections.emptyMap();
        }
    }
}
