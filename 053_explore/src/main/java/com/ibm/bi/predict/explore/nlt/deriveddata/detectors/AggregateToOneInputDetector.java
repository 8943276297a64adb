/*
 * Builds one re-aggregation operation for each pairing of a suitable response field with a
 * suitable input field, so data split by several inputs yields views split by one input at a time.
 * detectOperation gathers the response, input and weight indices through the base class helpers,
 * which call isSuitableResponse here. makeReaggregator then picks the operation kind from the
 * response's current aggregation. Example: two numerical responses and three categorical inputs
 * produce six operations.
 */
package com.ibm.bi.predict.explore.nlt.deriveddata.detectors;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.nlt.deriveddata.operations.AggregateToOneInputOperation;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.types.RoleType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Create a new request if there is more than one input field.
 * 
 * We can create a request with the response aggregated by each input. This is a transform
 * of the original request.
 */
public class AggregateToOneInputDetector extends DerivedDataDetector {    
    
    @Override
    public List<Operation<Request>> detectOperation(Request request) {
        // Without a data provider there is no metadata to inspect, so no operations are offered.
        if (!request.has(DataAccessProvider.class)) {
            return Collections.emptyList();
        }
        MetaData metadata = request.get(DataAccessProvider.class).getMetaData();
        ChartInsightsContext params = request.get(ChartInsightsContext.class);
        List<Integer> respFields = getResponseFields(metadata, params);
        if (respFields.isEmpty()) {
            return Collections.emptyList();
        }
        List<Integer> inputFields = getInputFields(metadata, params);
        // At least two inputs are required; with zero or one input there is nothing to collapse
        // onto a single input.
        if (inputFields.size() < 2) {
            return Collections.emptyList();
        }
        // getWeightField throws InvalidDataException when more than one weight field qualifies,
        // and that exception propagates out of this method.
        Optional<Integer> weightIndex = getWeightField(metadata, params);
        return respFields.stream()
            .map(responseIndex -> {
              return inputFields.stream()
                  .map(input -> makeReaggregator(request, metadata, responseIndex, weightIndex, input))
                  .collect(Collectors.toList());
            })
            .flatMap(Collection::stream)  //  flatten the list of lists of aggregations
            .collect(Collectors.toList());
    }

    @Override
    public boolean isSuitableResponse(MetaData metadata, ChartInsightsContext params, int idx) {        
          // Count-distinct responses are excluded, and the row count statistic must be available,
          // because the average operation multiplies each lower-level value by its row count.
          return params.getRole(metadata.getFieldIdentifier(idx)) == RoleType.RESPONSE
                  && metadata.getFieldType(idx) == FieldType.NUMERICAL
                  && metadata.getFieldAggregation(idx) != AggregationType.COUNT_DISTINCT
                  && metadata.getStatisticStatus("rowCount", idx) == StatisticStatus.AVAILABLE;
    }
    
    private AggregateToOneInputOperation makeReaggregator(Request request, MetaData meta, int response, Optional<Integer> weightIndex, int explanatory) {
        // Average, minimum and maximum keep their own kind. Every other aggregation, count
        // included, is re-aggregated by summing, and the sum factory labels the result as count or
        // sum.
        switch (meta.getFieldAggregation(response)) {
            case AVERAGE:
                return AggregateToOneInputOperation.average(request, response, explanatory, weightIndex);
            case MINIMUM:
                // Positive infinity is passed as the default, so a category that received no rows
                // reports infinity for a minimum; the maximum case likewise reports negative
                // infinity.
                return AggregateToOneInputOperation.min(request, response, explanatory, weightIndex, Double.POSITIVE_INFINITY);
            case MAXIMUM:
                return AggregateToOneInputOperation.max(request, response, explanatory, weightIndex, Double.NEGATIVE_INFINITY);
            default:
                return AggregateToOneInputOperation.sum(request, response, explanatory, weightIndex);
        }
    }

}
