package com.ibm.bi.predict.explore.nlt.deriveddata.detectors;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.nlt.deriveddata.operations.ChangeAggregationOperation;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.types.RoleType;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Create a new sum/average request if the existing request has average/sum aggregation.
 * Aggregation can be changed if:
 * <ul>
 * <li>Field is a response</li>
 * <li>Field data type is numerical</li>
 * <li>Field statistics include row count</li>
 * <li>Field's current aggregation is sum or average</li>
 * </ul>
 */
public class ChangeAggregationDetector extends DerivedDataDetector {
    
    @Override
    public List<Operation<Request>> detectOperation(Request request) {
        if (!request.has(DataAccessProvider.class)) {
            return Collections.emptyList();
        }
        MetaData metadata = request.get(DataAccessProvider.class).getMetaData();
        ChartInsightsContext params = request.get(ChartInsightsContext.class);
        List<Integer> respFields = getResponseFields(metadata, params);
        if (respFields.isEmpty()) {
            return Collections.emptyList();
        }
        // Unlike the one-input detector, there is no minimum number of inputs here. An empty input
        // list is passed on as is.
        List<Integer> inputFields = getInputFields(metadata, params);
        // Throws InvalidDataException if more than one field qualifies as a weight.
        Optional<Integer> weight = getWeightField(metadata, params);
        // Responses reaching this point are only SUM or AVERAGE, filtered by isSuitableResponse.
        // So anything that is not SUM is an average and is turned into a sum. Each response gives
        // exactly one operation.
        return respFields.stream()
            .map(responseIndex -> metadata.getFieldAggregation(responseIndex) == AggregationType.SUM
                      ? ChangeAggregationOperation.sumToAvg(request, responseIndex, inputFields, weight)
                      : ChangeAggregationOperation.avgToSum(request, responseIndex, inputFields, weight))
            .collect(Collectors.toList());
    }

    /**
     * Field is a response and data type is numerical and field statistics with row
     * count and current aggregation is sum or average
     */
    @Override
    public boolean isSuitableResponse(MetaData metadata, ChartInsightsContext params, int idx) {
        AggregationType aggType = metadata.getFieldAggregation(idx);
        // rowCount is required because switching between sum and average needs the count: sum =
        // average × rowCount.
        return params.getRole(metadata.getFieldIdentifier(idx)) == RoleType.RESPONSE
                   && metadata.getFieldType(idx) == FieldType.NUMERICAL
                   && (aggType == AggregationType.SUM || aggType == AggregationType.AVERAGE)
                   && metadata.getStatisticStatus("rowCount",  idx) == StatisticStatus.AVAILABLE;
    }
}
