package com.ibm.bi.predict.explore.nlt.deriveddata.operations;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.ChartInsightsContextFactory;
import com.ibm.bi.predict.explore.RequestCreator;
import com.ibm.bi.predict.explore.data.DataAccessProviderBuilder;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.types.RoleType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

/**
 * Performs an aggregation conversion: attempts to change an aggregated field to another aggregation. 
 * 
 * For example, to change the sum aggregation to average aggregation, this will divide every value 
 * in that column by its row count. DataAccessProviderBuilders will be generated having the response 
 * field, the explanatories, and possibly a weight field, all aggregated as requested by this operation.
 */
public class ChangeAggregationOperation extends DerivedDataOperation {
     
    @FunctionalInterface
    public interface ConvertFunc {
        /**
         * Converts the given value, using the rowCount as needed
         * @param value the value to convert
         * @param rowCount the rowCount for the context
         * @return value the converted value
         */
        public double apply(double value, double rowCount);
    }
    
    /**
     * Built once in the constructor from the request's metadata. The row buffers below are sized
     * by meta.rowCount(), so an iterator that yields more rows than that makes update throw an
     * index-out-of-bounds error.
     */
    private final int response;
    private final int[] inputs;
    private final Optional<Integer> weightIndex;
    private final AggregationType aggType;
    private final ConvertFunc convertFunc;
    
    private final boolean hasRowCount;
    private final boolean hasSumSqr;
    private final double[] responseValues;
    private final double[] responseRowCounts;
    private final double[] responseSumSqr;
    private final double[] weightValues;
    private final double[][] inputValues;
    /**
     * Slot for the next row; update writes one slot per row in iteration order, and preUpdate
     * resets it to 0 before the pass.
     */
    private int currentRow;
    
    private static final String ROWCOUNT = "rowCount";
    private static final String SUMSQR = "sumSqr";
   
    /**
     * Construct a new ChangeAggregationOperation
     * @param request the request
     * @param response the index of the response field
     * @param inputs the indices of the explanatory fields
     * @param weightIndex the index of the weight field if any
     * @param aggType response aggregation type
     * @param convertFunc the conversion function to use
     */
    public ChangeAggregationOperation(Request request, int response, List<Integer> inputs, Optional<Integer> weightIndex, AggregationType aggType, ConvertFunc convertFunc) {
        super(request);        
        
        this.response = response;
        int ninputs = inputs.size();
        this.inputs = new int[ninputs];
        for (int i=0;i<ninputs;i++) this.inputs[i] = inputs.get(i);
        this.weightIndex = weightIndex;
        this.aggType = aggType;
        this.convertFunc = convertFunc;
         
        MetaData meta = request.get(DataAccessProvider.class).getMetaData();
        // Checked once here rather than per row, so every row either reads the statistic or gets
        // the default count of 1.
        hasRowCount = (meta.getStatisticStatus(ROWCOUNT, this.response) == StatisticStatus.AVAILABLE);
        hasSumSqr = (meta.getStatisticStatus(SUMSQR, this.response) == StatisticStatus.AVAILABLE);
        
        int nrows = meta.rowCount();
        this.responseValues = new double[nrows];
        this.responseRowCounts = new double[nrows];
        this.responseSumSqr = new double[nrows];
        
        this.inputValues = new double[ninputs][nrows];
        
        // Left null when there is no weight field; it is only touched inside
        // weightIndex.ifPresent.
        this.weightValues = weightIndex.isPresent() ? new double[nrows] : null;
    }
           
    /**
     * Get the response field index
     *
     * @return responseIndex the response field index
     */
    public int getResponseIndex() {
        return response;
    }
    
    @Override
    public Operation<Request> preUpdate() {
        // Set the first row index
        currentRow = 0;
        return this;
    }
    
    @Override
    public Operation<Request> update(DataRow row) {
        
        // Get and convert response and row count. ROW_COUNT not necessarily an aggregation statistic in metadata, so
        // must allow it to be missing
        double rc = hasRowCount ? row.getStatistic(ROWCOUNT, response) : 1;
        // Example: sumToAvg turns a sum of 30 with rowCount 3 into 10, and avgToSum turns 10 back
        // into 30. Without a rowCount statistic, rc is 1 and both conversions leave the value
        // unchanged.
        responseValues[currentRow] = convertFunc.apply(row.getValue(response), rc);
        // Stored unconverted. The derived field always carries a rowCount statistic, all 1s when
        // the source had none.
        responseRowCounts[currentRow] = rc;
        
        // SUMSQR not necessarily an aggregation statistic in metadata, so must allow it to be missing
        if (hasSumSqr) responseSumSqr[currentRow] = row.getStatistic(SUMSQR, response);
    
        // Populate the explanatory fields
        for (int i=0;i<inputs.length;i++) {
            // Explanatory values are copied as they are; only the response and the weight are
            // converted.
            this.inputValues[i][currentRow] = row.getValue(inputs[i]);
        }
        
        // Convert the weight field if present
        this.weightIndex.ifPresent(wgt -> this.weightValues[currentRow] = convertFunc.apply(row.getValue(wgt), rc));

        // After processing, increment row in preparation for next pass
        currentRow++;
        return this;
    }
   
    @Override
    public List<Request> getResults() {
        MetaData metadata = request.get(DataAccessProvider.class).getMetaData();
        ChartInsightsContext params = request.get(ChartInsightsContext.class);
        DataAccessProviderBuilder builder = new DataAccessProviderBuilder();
        HashMap<String,RoleType> roles = new HashMap<>();
        String id;
       
        // Add the response field to the builder
        id = metadata.getFieldIdentifier(response);
        // Only the response takes the new aggregation; explanatories and the weight get none set
        // here.
        DataAccessProviderBuilder.FieldBuilder fbuilder = builder
            .addField(id)
            .label(metadata.getFieldDisplayLabel(response))
            .type(metadata.getFieldType(response))
            .aggregation(aggType)
            .data(responseValues)
            .statistic(ROWCOUNT, responseRowCounts);
        
        // Add the sumsqr if available
        if (hasSumSqr) fbuilder.statistic(SUMSQR, responseSumSqr);
        
        // Roles are keyed by field identifier; if two fields share an identifier, the later put
        // wins.
        roles.put(id, params.getRole(id));
        
        // Add the explanatories to the builder
        for (int i=0;i<inputs.length;i++) {
            int inputIndex = inputs[i];
            id = metadata.getFieldIdentifier(inputIndex);
            builder
                .addField(id)
                .label(metadata.getFieldDisplayLabel(inputIndex))
                .type(metadata.getFieldType(inputIndex))
                .categories(getCategoryLabels(metadata, inputIndex))
                .data(inputValues[i]);   
            
            // Set the role or default to explanatory
            roles.put(id, getInputRole(metadata, params, inputIndex));
        }
                
        // Add the weight field if there is one
        weightIndex.ifPresent(wgt -> {
            String idx = metadata.getFieldIdentifier(wgt);
            builder
                .addField(idx)
                .label(metadata.getFieldDisplayLabel(wgt))
                .type(metadata.getFieldType(wgt))
                .data(weightValues);    
            roles.put(idx, params.getRole(idx));
        }); 
        
        // Return the request with the new provider and new roles
        return Collections.singletonList(
            RequestCreator.derive(
                request, 
                builder.makeProvider(), 
                ChartInsightsContextFactory.create(roles, params.doSmartAnnotations())
            )
        );
    }

    /**
     * Returns a new ChangeAggregationOperation to change from SUM to AVERAGE
     * 
     * @param request the request being processed
     * @param response the index of the response field
     * @param inputs the indices of the explanatory fields
     * @param weightIndex the index of the aggregation weight field, if any
     * @return the new operation
     */
    public static ChangeAggregationOperation sumToAvg(
        Request request,
        int response, 
        List<Integer> inputs, 
        Optional<Integer> weightIndex        
    ) {
        return new ChangeAggregationOperation(
            request, 
            response, 
            inputs, 
            weightIndex, 
            AggregationType.AVERAGE, 
            // Divide only when row count is not zero to avoid divide by 0
            (value,rowcount) -> !NumericUtils.equals(rowcount, 0.0) ? value / rowcount : value
        );
    }
    
    /**
     * Returns a new ChangeAggregationOperation to change from AVERAGE to SUM
     * 
     * @param request the request being processed
     * @param response the index of the response field
     * @param inputs the indices of the explanatory fields
     * @param weightIndex the index of the aggregation weight field, if any
     * @return the new operation
     */
    public static ChangeAggregationOperation avgToSum(
        Request request, 
        int response, 
        List<Integer> inputs, 
        Optional<Integer> weightIndex
    ) {
        return new ChangeAggregationOperation(
            request, 
            response, 
            inputs, 
            weightIndex, 
            AggregationType.SUM, 
            (value, rowcount) -> value * rowcount
        );
    }
}
