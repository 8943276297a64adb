/*
 * Fetches sampled rows of a dataset's target and input fields from the BI data service. getData
 * validates its arguments, builds a query spec with data items, projections, a row limit, sampling
 * with a random seed and the filters, and then posts it as the multipart part "querySpec" to the
 * dataset's data URL. The JSON reply is wrapped in a JsonDataAccessProvider. The target always
 * comes first in both data items and projections, followed by the inputs in the collection's
 * iteration order.
 */
package com.ibm.bi.predict.thirdparty;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.json.JsonDataAccessProvider;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang.StringUtils;

public class QueryService extends BIService {
    private static final Logger log = PredictLoggerFactory.getLogger(BIService.class);

    /**
     * The dataset ID is formatted in as given; for example "abc" gives
     * "bi/v1/datasets/abc/data?type=module".
     */
    private static final String DATA_SERVICE = "bi/v1/datasets/%s/data?type=module";

    /**
     * Used both as the query "limit" and as the sampling "rowCount".
     */
    private static final long DATA_ROWS_LIMIT = 10_000; // 10K data rows is the limit

    public QueryService(Map<String, Object> context) {
        super(context);
    }

    public DataAccessProvider getData(
            String dataSetId,
            FieldIdAndType target,
            Collection<FieldIdAndType> inputs
    ) {
        // Supplies an empty filter array, so the request still carries a "filters" key.
        return getData(dataSetId, target, inputs, new JSONArray() );
    }

    public DataAccessProvider getData(
            String dataSetId,
            FieldIdAndType target,
            Collection<FieldIdAndType> inputs,
            JSONArray filters
    ) {
        // Validation runs before any JSON is built, so bad arguments raise
        // IllegalArgumentException without a network call.
        validate(dataSetId, target, inputs);
        JSONObject requestBody = createRequestBody(target, inputs, filters);
        return getData(dataSetId, requestBody);
    }

    private void validate(String datasetId, FieldIdAndType target, Collection<FieldIdAndType> inputs) {
        // Blank strings such as "   " are rejected as well as null and "".
        if (isNullOrEmpty(datasetId)) {
            log.warn("Invalid datasetId: {}", datasetId);
            throw new IllegalArgumentException("Invalid datasetId: " + datasetId);
        }

        // Rejects a null target, or one whose id or type is null or blank.
        if (isNullOrEmpty(target)) {
            log.warn("Invalid target: {}", target);
            throw new IllegalArgumentException("Invalid target: " + target);
        }

        // Rejects a null or empty collection; individual elements are not inspected here.
        if (isNullOrEmpty(inputs)) {
            log.warn("Invalid inputIds: {}", inputs);
            throw new IllegalArgumentException("Invalid inputIds: " + inputs);
        }
    }

    private JSONObject createRequestBody(
            FieldIdAndType target,
            Collection<FieldIdAndType> inputs,
            JSONArray filters
    ) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("dataItems", getDataItems(target, inputs));
            requestBody.put("limit", DATA_ROWS_LIMIT);
            requestBody.put("projections", getProjections(target, inputs));
            // A new seed is drawn for every request, so repeated calls may return different
            // samples.
            requestBody.put("sampling", getSampling());
            requestBody.put("filters", filters);
            requestBody.put("version", "1");
            return requestBody;
        } catch (JSONException e) {
            log.warn("Error while creating request body. Reason: " + e.getMessage(), e);
            throw new PredictException("Error while creating request body. Reason: " + e.getMessage(), e);
        }
    }

    private DataAccessProvider getData(String dataSetId, JSONObject requestBody) {
        // The reply is already a parsed JSONObject; non-200 replies surface as
        // BiServiceCallException from postJsonAsMultipart.
        JSONObject responseBody = postJsonAsMultipart(getDataServiceUrl(dataSetId), "querySpec", requestBody);
        return new JsonDataAccessProvider(responseBody);
    }

    private JSONArray getDataItems(FieldIdAndType target, Collection<FieldIdAndType> inputs) {
        JSONArray dataItems = new JSONArray();
        dataItems.add(getDataItem(target));
        dataItems.addAll(inputs.stream().map(this::getDataItem).collect(Collectors.toList()));
        return dataItems;
    }

    private JSONObject getDataItem(FieldIdAndType item) {
        try {
            JSONObject dataItem = new JSONObject();
            dataItem.put("id", item.id());
            // The field ID fills both "id" and "itemId".
            dataItem.put("itemId", item.id());
            dataItem.put("selection", new JSONArray());
            if (item.isContinuous()) {
                dataItem.put("aggregate", "none"); // Prevent server side aggregation of continuous fields
            }
            return dataItem;
        } catch (JSONException e) {
            log.warn("Error while creating data items JSON. Reason: " + e.getMessage(), e);
            throw new PredictException("Error while creating data items JSON. Reason: " + e.getMessage(), e);
        }
    }

    private JSONObject getSampling() {
        try {
            JSONObject sampling = new JSONObject();
            sampling.put("rowCount", DATA_ROWS_LIMIT);
            sampling.put("seed", seed());
            return sampling;
        } catch (JSONException e) {
            log.warn("Error while creating sampling JSON. Reason: " + e.getMessage(), e);
            throw new PredictException("Error while creating sampling JSON. Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Mirrors the order used by getDataItems, so projection i names data item i.
     */
    private JSONArray getProjections( FieldIdAndType target, Collection<FieldIdAndType> inputs) {
        JSONArray projections = new JSONArray();
        projections.add(target.id());
        projections.addAll(inputs.stream().map(FieldIdAndType::id).collect(Collectors.toList()));
        return projections;
    }

    private String getDataServiceUrl(String dataSetId) {
        return String.format(DATA_SERVICE, dataSetId);
    }

    private int seedLower = 10_000;

    /**
     * Both bounds are inclusive, so every seed has five digits.
     */
    private int seedUpper = 99_999;

    private int seed() {
        // nextInt excludes its upper bound, so the +1 lets 99999 be drawn.
        return ThreadLocalRandom.current().nextInt(seedLower, seedUpper + 1);
    }

    /**
     * Chooses its check by runtime type. A null matches none of the instanceof tests and reaches
     * the last branch, giving true; any other type counts as empty only when null.
     */
    private boolean isNullOrEmpty(Object o) {
        if (o instanceof String) {
            return StringUtils.isBlank((String) o);
        } else if (o instanceof Collection<?>) {
            return ((Collection<?>) o).isEmpty();
        } else if ( o instanceof FieldIdAndType ) {
            // Recurses on id and type, so a FieldIdAndType with id "x" and a blank string type is
            // empty.
            return isNullOrEmpty(((FieldIdAndType) o).id()) || isNullOrEmpty(((FieldIdAndType) o).type());
        } else {
            return o == null;
        }
    }

}
