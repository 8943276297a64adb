package com.ibm.bi.predict.data;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

/**
 * Identifies whether an independent variable should be processed at all
 */
public class NonDegeneratedColumn {

    private static final Logger LOG = PredictLoggerFactory.getLogger(NonDegeneratedColumn.class);

    /**
     * upper bound on number of categories expressed as a proportion of the number of rows
     */
    private final double maxCategoriesPercentage;

    /**
     * minimum number of unique categories
     */
    private final int minCategories;

    /**
     * Constructor for {@link NonDegeneratedColumn}.
     *
     * @param config where necessary configuration can be found
     */
    public NonDegeneratedColumn(Config config) {
        this(config.maxRatioOfUniquesToTotalRows(), config.minCategoriesToBeUseful());
    }

    /**
     * Constructor for {@link NonDegeneratedColumn}.
     *
     * @param maxCategoriesPercentage percentage cutoff for max unique categories threshold
     * @param minCategories min unique categories threshold
     */
    public NonDegeneratedColumn(double maxCategoriesPercentage, int minCategories) {
        this.maxCategoriesPercentage = maxCategoriesPercentage;
        this.minCategories = minCategories;
    }

    /**
     * Identifies if the column can be used in the analysis step.
     *
     * @param columnIdx column index
     * @param metaData meta data of the data source
     * @return true if the column passes the cardinality thresholds
     */
    public boolean isNonDegenerated(Integer columnIdx, MetaData metaData) {
        if (metaData.getFieldType(columnIdx) != FieldType.CATEGORICAL) {
            // Non-categorical fields always pass, whatever their cardinality.
            return true;// only categorical fields are checked
        }
        // The ceiling scales with row count. Example: 0.5 * 1000 rows = 500, so a field with 501
        // categories is rejected and one with 500 passes.
        double dataSetMaxCategories = maxCategoriesPercentage * metaData.rowCount();
        int fieldCategories = metaData.getFieldCategories(columnIdx);
        // Both limits are inclusive for passing. With minCategories 2, a single-category field is
        // rejected.
        if (fieldCategories < minCategories || fieldCategories > dataSetMaxCategories) {// too few or too many
            LOG.debug(String.format("Degenerate Field: %s", metaData.getFieldIdentifier(columnIdx)));
            return false;
        }
        return true;
    }
}
