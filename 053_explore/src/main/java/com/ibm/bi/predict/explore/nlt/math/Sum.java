package com.ibm.bi.predict.explore.nlt.math;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

/**
 * Calculate a basic sum
 */
public class Sum implements BasicCalculations {

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(Sum.class);

    /**
     * Compute a value over one or more data series
     * 
     * @param accessProvider
     *            The data access provider
     * @param index
     *            The column index
     * @return The calculated value in double format
     */
    @Override
    public double compute(DataAccessProvider accessProvider, Integer index) {

        MetaData meta = accessProvider.getMetaData();

        // Validate input field index
        if (index < 0 || index >= meta.fieldCount() ) {
            LOGGER.error("Field index is outside of the range");
            throw new IllegalArgumentException("Field index is outside of the range");
        }        
        
        // can't compute sum if response is categorical
        if (meta.getFieldType(index) != FieldType.NUMERICAL) {
            LOGGER.error("Can't compute sum on categorical field");
            throw new UnsupportedOperationException("Can't compute sum on categorical field");
        }

        double result = 0;
        DataIterator di = accessProvider.getDataIterator();
        while (di.hasNext()) {
            DataRow row = di.next();
            double value = row.getValue(index);
            // NaN is treated as missing and skipped. With no rows, or only NaN values, the sum is
            // 0.
            if (!Double.isNaN(value)) {
                result += value;
            }
        }
        return result;
    }

}
