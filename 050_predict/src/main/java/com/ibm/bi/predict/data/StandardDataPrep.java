package com.ibm.bi.predict.data;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.result.StatusCode;

import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.IntStream;

/**
 * Static entry points that wire the data prep steps together; the private constructor prevents
 * instantiation.
 */
public class StandardDataPrep {

    private StandardDataPrep() {}

    /**
     * Sets up standard data prep processes.
     *
     * <p>
     * The sequence of Data Prep Operations are:
     * <li>Outlier Handling (handling outliers in target variable)</li>
     * <li>Category Merging (of target variable)</li>
     * <li>Missing Values Handling (of predictor variables)</li>
     * <li>Binning (categorization of predictor variables, converting continuous variables)</li>
     * <li>Category Merging (of predictor variables)</li>
     * </p>
     *
     * @param provider the data access layer
     * @param params answer parameters
     * @return the prepared data
     */
    public static DataPrep prepareData(DataAccessProvider provider, ParamsInfo params) {
        // No Config is given here, so any option the params info does not carry takes the default
        // named in the lookups below.
        return prepareData(provider, new DataContext().addParamsInfo(params), params.getTargetIndex(), params.getDriversIndexes());
    }

    /**
     * Sets up standard data prep processes.
     *
     * <p>
     * The sequence of Data Prep Operations are:
     * <li>Outlier Handling (handling outliers in target variable)</li>
     * <li>Category Merging (of target variable)</li>
     * <li>Missing Values Handling (of predictor variables)</li>
     * <li>Binning (categorization of predictor variables, converting continuous variables)</li>
     * <li>Category Merging (of predictor variables)</li>
     * </p>
     *
     * @param provider the data access layer
     * @param params answer parameters
     * @param config add configuration features to data prep
     * @return the prepared data
     */
    public static DataPrep prepareData(DataAccessProvider provider, ParamsInfo params, Config config) {
        return prepareData(provider, DataContext.configToContext(config).addParamsInfo(params), params.getTargetIndex(),
                        params.getDriversIndexes());
    }

    /**
     * Sets up standard data prep processes. The sequence of Data Prep Operations are:
     * <li>Outlier Handling (handling outliers in target variable)</li>
     * <li>Category Merging (of target variable)</li>
     * <li>Missing Values Handling (of predictor variables)</li>
     * <li>Binning (categorization of predictor variables, converting continuous variables)</li>
     * <li>Category Merging (of predictor variables)</li>
     *
     * @param provider the data access layer
     * @param context processing options
     * @return the prepared data
     */
    public static DataPrep prepareData(DataAccessProvider provider, DataContext context, Optional<Integer> targetIndex, int[] driversIndexes) {

        /* Options for Data Prep */
        Consumer<DataPrep> targetOperations = v -> {
            // Outlier replacement is registered before category merging, matching the documented
            // order. It only acts on numerical targets.
            v.replaceTarget(new HandleOutliersInTarget(
                    context.getBoolean("handleOutliersInTarget", true),
                    context.getDouble("outlierMultiplierConstant", 1.5),
                    context.getDouble("outlierPercentile", 0.05))::test);
            v.replaceTarget(new CategoriesMerger(
                    context.getInt("maxCategoriesToProcess", 50),
                    context.getDouble("minRatioOfCategoriesNotInOther", 0.75),
                    context.getInt("minUnmergedCategoryFrequency", 3))::mergeCategories);
        };
        Consumer<DataPrep> driverOperations = v -> {
            // Missing-value handling and the Binner read the same key with the same default, so
            // both agree on whether missing values get their own category.
            v.replaceDrivers(new HandleMissingValuesInPredictors(
                    context.getBoolean("missingValuesInSeparateCategory", true)
            )::test);
            // Binning is registered after missing-value handling, and merging comes last so it
            // works on the binned categories.
            v.replaceDrivers(new Binner(
                    context.getInt("binCount", 5),
                    context.getBoolean("missingValuesInSeparateCategory", true)
            )::bin);
            v.replaceDrivers(new CategoriesMerger(
                    context.getInt("maxCategoriesToProcess", 50),
                    context.getDouble("minRatioOfCategoriesNotInOther", 0.75),
                    context.getInt("minUnmergedCategoryFrequency", 3)
            )::mergeCategories);
        };
        // true makes degenerate columns subject to the cardinality check.
        return performDataPrep(provider, context, targetIndex, driversIndexes, Optional.of(targetOperations), Optional.of(driverOperations), true);
    }

    /**
     * Sets up data prep processes used by Time Series algorithms. No target or driver operations are applied;
     * degenerate columns are removed.
     *
     * @param provider the data access layer
     * @param params answer parameters
     * @param config add configuration features to data prep
     * @return the prepared data for time series
     */
    public static DataPrep prepareTimeSeriesData(DataAccessProvider provider, ParamsInfo params, Config config) {
        return prepareTimeSeriesData(provider, params, DataContext.configToContext(config).addParamsInfo(params));
    }

    /**
     * Preps data for outlier detection. All fields except those whose identifiers start with "rowCount:" or
     * "sumSqr:" are used as drivers; no target is used and degenerate columns are kept.
     *
     * @param provider the data access layer
     * @param context the context
     * @return the prepared data
     */
    public static DataPrep prepareOutliers(DataAccessProvider provider, DataContext context) {
        final MetaData meta = provider.getMetaData();
        // Fields whose identifiers start with the rowCount: or sumSqr: prefixes are left out of
        // the drivers.
        final int[] driverIndices = IntStream.range(0, provider.getMetaData().fieldCount())
                .filter(i -> {
                    final String id = meta.getFieldIdentifier(i);

                    return !id.startsWith("rowCount:") && !id.startsWith("sumSqr:");
                })
                .toArray();

        // No target, no operations, and every column is kept through the accept-all predicate.
        return performDataPrep(provider, context, Optional.empty(), driverIndices, Optional.empty(), Optional.empty(), false);
    }

    /**
     * Sets up data prep processes used by Time Series algorithms. No target or driver operations are applied;
     * degenerate columns are removed.
     *
     * @param provider the data access layer
     * @param params answer parameters
     * @param context processing options
     * @return the prepared data for time series
     */
    public static DataPrep prepareTimeSeriesData(DataAccessProvider provider, ParamsInfo params, DataContext context) {
        // Without operations, only reading, the target filter and degenerate removal shape the
        // result.
        return performDataPrep(provider, context.addParamsInfo(params), params.getTargetIndex(), params.getDriversIndexes(), Optional.empty(),
                Optional.empty(), true);

    }

    private static DataPrep performDataPrep(DataAccessProvider provider, DataContext context, Optional<Integer> targetIndex, int[] driversIndexes, Optional<Consumer<DataPrep>> targetOperations, Optional<Consumer<DataPrep>> driverOperations, boolean handleDegenerateColumns) {

        /* Operation that indicates a column should not be processed */
        final BiPredicate<Integer, MetaData> degenerateColumnIdentifier;
        if(handleDegenerateColumns) {
            // The defaults allow at most half the row count as categories and require at least 2
            // categories.
            degenerateColumnIdentifier = new NonDegeneratedColumn(
                    context.getDouble("maxRatioOfUniquesToTotalRows", 0.5),
                    context.getInt("minCategoriesToBeUseful", 2)
            )::isNonDegenerated;
        }
        else {
            // Accepts every column, so no column is marked degenerate while reading.
            degenerateColumnIdentifier = (x,m) -> true;
        }

        /* Reads the data, filtering columns by the degenerate column check and rows by the target filter */
        DataPrep preparation =  new DataPrep(provider, context, targetIndex, driversIndexes);
        AnalyzeTarget analyzeTarget = new AnalyzeTarget(provider, context, targetIndex);

        final BiPredicate<Double, FieldType> analyzeTargetFilter = analyzeTarget::filter;
        // Columns are filtered by the degenerate check and rows by the target filter during the
        // read.
        preparation.readData(degenerateColumnIdentifier, analyzeTargetFilter);

        return handleDataPrepByStatus(targetOperations, driverOperations, preparation, analyzeTarget);
    }

    protected static DataPrep handleDataPrepByStatus(Optional<Consumer<DataPrep>> targetOperations, Optional<Consumer<DataPrep>> driverOperations, DataPrep preparation, AnalyzeTarget analyzeTarget) {
        /* There was an unrecoverable problem with the data source or parameters, so return */
        if (preparation.getStatus() == StatusCode.FAILURE) {
            return preparation;
        }

        /* Post Processing */
        analyzeTarget.setTargetZeroInflationStatus(preparation.targetColumn());
        targetOperations.ifPresent(v -> v.accept(preparation));
        driverOperations.ifPresent(v -> v.accept(preparation));
        // Degenerate columns are removed only after all target and driver operations have run.
        preparation.removeDegenerate();
        return preparation;
    }

}
