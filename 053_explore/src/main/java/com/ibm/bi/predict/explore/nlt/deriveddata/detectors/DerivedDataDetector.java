package com.ibm.bi.predict.explore.nlt.deriveddata.detectors;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.exceptions.InvalidDataException;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.nlt.framework.Detector;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.types.RoleType;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Base class for detectors that can create new requests from an existing request. 
 */
public abstract class DerivedDataDetector implements Detector<Request> {

    /**
     * Available as categorical or datetime input (not filter) field.
     */
    protected boolean isSuitableInput(MetaData metadata, ChartInsightsContext params, int idx) {
        RoleType role = params.getRole(metadata.getFieldIdentifier(idx));
        // Filter roles are not accepted. Only explanatory, group and repeat fields of categorical
        // or datetime type qualify.
        return (metadata.getFieldType(idx) == FieldType.CATEGORICAL || metadata.getFieldType(idx) == FieldType.DATETIME)
                   && (role == RoleType.EXPLANATORY || role == RoleType.GROUP || role == RoleType.REPEAT);
    }

    /**
     * Criteria for numerical response field that can be resummarized.
     */
    public abstract boolean isSuitableResponse(MetaData metadata, ChartInsightsContext params, int idx);    
    
    /**
     * Is weight that should be used to weight values in response aggregation.
     */
    protected boolean isSuitableWeight(MetaData metadata, ChartInsightsContext params, int idx) {
        RoleType role = params.getRole(metadata.getFieldIdentifier(idx));
        return role == RoleType.WEIGHT && metadata.getFieldType(idx) == FieldType.NUMERICAL;
    }
    
    /**
     * Get the weight variable for the request.
     */
    Optional<Integer> getWeightField(MetaData metaData, ChartInsightsContext params) {
        // Scans every field. A second match is rejected rather than one being chosen, so an
        // ambiguous weight stops the detector with an exception.
        List<Integer> weight = IntStream.range(0, metaData.fieldCount())
            .filter(idx -> isSuitableWeight(metaData, params, idx))
            .mapToObj(idx -> idx)
            .collect(Collectors.toList());
        if (weight.size() > 1) {
            throw new InvalidDataException("More than one weight are specified. Only one is allowed.");
        }
        // Empty when no field qualifies as a weight.
        return weight.stream().findFirst();
    }

    /**
     * Get the list of fields that can be used to re-aggregate a field.
     */
    List<Integer> getInputFields(MetaData metaData, ChartInsightsContext params) {
        // Indices come back in field order; the list is empty when none qualify.
        return IntStream.range(0, metaData.fieldCount())
            .filter(idx -> isSuitableInput(metaData, params, idx))
            .mapToObj(idx -> idx)
            .collect(Collectors.toList());
    }
    
    /**
     * Get the list of fields that can have analytics that change the aggregation applied.
     */
    List<Integer> getResponseFields(MetaData metaData, ChartInsightsContext params) {
        // Uses the subclass's isSuitableResponse, so the response criteria differ per detector.
        return IntStream.range(0, metaData.fieldCount())
            .filter(idx -> isSuitableResponse(metaData, params, idx))
            .mapToObj(idx -> idx)
            .collect(Collectors.toList());
    }

}
