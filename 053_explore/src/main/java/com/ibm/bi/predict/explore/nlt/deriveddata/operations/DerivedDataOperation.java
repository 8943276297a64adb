package com.ibm.bi.predict.explore.nlt.deriveddata.operations;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

/**
 * Base class for derived data operations.
 */
public abstract class DerivedDataOperation extends Operation<Request> {
        
    /**
     * Logger for derived data ops
     */
    private static final Logger LOGGER = PredictLoggerFactory.getLogger(DerivedDataOperation.class);
   
    /**
     * @param request the request to operate on
     */
    protected DerivedDataOperation(Request request) {
        super(request);
    }
    
    /**
     * Return the ordered list of category labels for the given field. Returns field_CATi strings if the categories cannot be otherwise determined. 
     * @param metadata the meta data for the request
     * @param columnIndex the index of the column to return the labels for
     * @return the ordered list of category labels
     */
    protected String[] getCategoryLabels(MetaData metadata, int columnIndex) {
        
        // Category labels may not be available; generated labels are used then.
        int nc = metadata.getFieldCategories(columnIndex);
        // With zero categories the result is an empty array.
        String[] result = new String[nc];
        // An exception at any index discards every label read so far, so the array never mixes
        // real and generated labels.
        try {
            for (int i=0;i<nc;i++) {
                result[i] = metadata.getFieldCategoryLabel(columnIndex, i);
            }
        } catch (Exception e) {
            LOGGER.debug("Exception on MetaData.getFieldCategoryLabel, generating labels for this category", e);
            String fieldId = metadata.getFieldIdentifier(columnIndex);
            for (int i=0;i<nc;i++) {    
                // Example: a field identified as region with 3 categories gets region_CAT0,
                // region_CAT1 and region_CAT2.
                result[i] = fieldId + "_CAT" + i;
            }
        }
        
        return result;
    }
    
    /**
     * Returns the role for the given input field. GROUP and REPEAT fields are converted into EXPLANATORY role fields.
     * 
     * @param metadata the MetaData from the request
     * @param params the params for the request
     * @param fieldIndex the field index
     * @return the role of the field, EXPLANATORY for group and repeat fields
     */
    protected RoleType getInputRole(MetaData metadata, ChartInsightsContext params, int fieldIndex) {
        RoleType inputRole = params.getRole(metadata.getFieldIdentifier(fieldIndex));
        // Only GROUP and REPEAT are remapped; any other role, including null, is returned
        // unchanged.
        if ((inputRole == RoleType.GROUP) || (inputRole == RoleType.REPEAT)) {
            inputRole = RoleType.EXPLANATORY;
        }
        return inputRole;
    } 
}
