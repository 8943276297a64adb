package com.ibm.bi.predict.data;

import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Combines missing values into a new {@link Category}.
 */
public class HandleMissingValuesInPredictors {

    /**
     * Whether missing values of categorical columns are put into their own separate category.
     */
    private final boolean applyIfNeeded;

    private static final Logger LOG = PredictLoggerFactory.getLogger(HandleMissingValuesInPredictors.class);

    /**
     * Constructor for {@link HandleMissingValuesInPredictors}.
     *
     * @param config where necessary configuration can be found.
     */
    public HandleMissingValuesInPredictors(Config config) {
        this(config.missingValuesInSeparateCategory());
    }

    /**
     * Sets the member variables.
     *
     * @param applyIfNeeded if true, then process the data in this class, otherwise pass through
     */
    public HandleMissingValuesInPredictors(boolean applyIfNeeded) {
        this.applyIfNeeded = applyIfNeeded;
    }

    /**
     * Combines missing values into their own {@link Category}.
     *
     * @param column independent variable being processed
     * @return {@link DataColumn} with missing values combined into a missing category
     */
    public DataColumn test(DataColumn column) {
        if (!needMissingValueHandling(column)) {
            return column;
        }
        return handleMiss(column);
    }

    /**
     * Determines if the column requires handling.
     *
     * @param column column to process
     * @return true if feature is set and the column is of {@link FieldType#CATEGORICAL}
     */
    private boolean needMissingValueHandling(DataColumn column) {
        return applyIfNeeded && column.getType() == FieldType.CATEGORICAL;
    }

    /**
     * Combine the missing values into their own {@link Category}
     *
     * @param column column to process
     * @return the {@link DataColumn} argument is returned for chaining purposes
     */
    private static DataColumn handleMiss(DataColumn column) {
        // A mutable holder is needed because the lambda below cannot assign to a local int.
        MutableInt foundMissing = new MutableInt();
        column.replaceValues(v -> {
            if (Double.isNaN(v)) {
                foundMissing.increment();
                // A missing value gets the current category count, which is one past the last
                // existing index. Example: categories 0, 1 and 2 turn NaN into 3. The count must
                // be read before addCategory so that every missing value shares that one new
                // index.
                return column.getCategoryCount();
            }
            return v;
        });

        // nothing to do if nothing is missing
        if (foundMissing.intValue() == 0) {
            return column;
        }

        // This appends MISSING at the index the NaNs were given above.
        column.addCategory(Category.MISSING);
        column.addStatus(DataColumn.Status.ADDED_MISSING);
        column.getSummaryData().setMissingValuesCount(foundMissing.intValue());
        LOG.debug("Categorical Predictor: " + column.getId() + ", category count: " + column.getCategoryCount() + ", Number of missing: "
                        + foundMissing.intValue());
        return column;
    }
}
