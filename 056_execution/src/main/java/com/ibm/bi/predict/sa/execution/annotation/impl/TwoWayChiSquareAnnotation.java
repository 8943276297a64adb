/*
 * Searches a two-factor table of aggregated response values for cells that differ meaningfully
 * from what the other cells predict, then turns those cells into annotation results and
 * decorations. Factor A is the first categorical or datetime explanatory field; factor B is a
 * second explanatory, a repeat, a group, or a pair of repeats folded into one axis, as picked by
 * getState. The constructor sizes the matrix, update fills one cell per row and remembers which
 * data row it came from, postUpdate runs the detector, and buildResult maps outliers back to data
 * rows. postUpdate must run before buildResult, since outliers stays null until then.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.algorithms.table.results.InfluentialCategory;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.data.matrix.MatrixVectorFactory;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.DataRowValidator;
import com.ibm.bi.predict.sa.execution.annotation.FieldRole;
import com.ibm.bi.predict.sa.execution.annotation.MessageServiceImpl;
import com.ibm.bi.predict.sa.execution.annotation.decorations.MeaningfulDifferencesDecoration;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.ChiSquare;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.MeaningfulDifferences;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.StatisticsMap;
import com.ibm.bi.predict.sa.execution.annotation.impl.types.CategoryName;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.EmptyResult;
import com.ibm.bi.predict.sa.execution.annotation.result.MeaningfulDifferencesResult;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Acts as its own DataRowValidator, and validateDataRow accepts every row.
 */
public class TwoWayChiSquareAnnotation extends AnnotationImpl<List<MeaningfulDifferencesResult.MeaningfulDifferencesData>>
                                       implements DataRowValidator {

    private static final Logger log = PredictLoggerFactory.getLogger(TwoWayChiSquareAnnotation.class);

    /**
     * Rows are factor A categories and columns are factor B categories; the constructor only
     * allocates it when both category counts are positive, so otherwise it stays null.
     */
    private Matrix values;
    /**
     * Keys are column-major cell indices from getTrueIndex and values are data row indices; a
     * later row that lands in the same cell replaces the earlier entry.
     */
    private Map<Integer, Integer> indices = new HashMap<>();
    private final AggregationType aggregationType;

    //statistics passed to MeaningfulDifferences for SUM aggregation
    private StatisticsMap statistics = new StatisticsMap();

    private List<InfluentialCategory> outliers;
    /**
     * Incremented once per update call, so it counts rows seen rather than distinct cells; passed
     * to MeaningfulDifferences for SUM.
     */
    private int numberOfCategories = 0;
    private double threshold = 0.1; // threshold passed to ChiSquare
    
    public TwoWayChiSquareAnnotation(final MetaDataAdapter metadata) {
        super(metadata);
        // Throws IllegalArgumentException when the response field has no aggregation type, so
        // construction fails for unaggregated responses.
        aggregationType = getAggregation();
        final int factorACatCount = factorACatCount();
        final int factorBCatCount = factorBCatCount();
        if (factorACatCount > 0 && factorBCatCount > 0) {
            values = MatrixVectorFactory.makeMatrix(factorACatCount, factorBCatCount, metadata.rowCount());
            if (aggregationType == AggregationType.SUM) {
                // The ROW_COUNT and SUM_OF_SQUARES matrices match the values matrix in shape and
                // exist only for SUM, matching the SUM-only updates in update.
                statistics.addStatistic (StatisticsMap.StatisticName.ROW_COUNT, MatrixVectorFactory.makeMatrix(factorACatCount, factorBCatCount, metadata.rowCount()));
                statistics.addStatistic (StatisticsMap.StatisticName.SUM_OF_SQUARES, MatrixVectorFactory.makeMatrix(factorACatCount, factorBCatCount, metadata.rowCount()));
            }
        } 
    }

    @Override
    public ConditionalResponse assertPreconditions() {
        return hasEnoughCategories() ? ConditionalResponses.SUCCESS : tooFewCategories();
    }

    @Override
    public void update(final DataRowAdapter dataRow) {
        // Category indices come back as doubles and are truncated to int to address the matrix.
        final int factorA = factorAValue(dataRow);
        final int factorB =  factorBValue(dataRow);
        final double value = dataRow.getFieldValueByIndex(metadata.getResponseIndex());
        values.setValue(factorA, factorB, value);
        // Records which data row fed this cell so buildResult can report it; with 3 rows, factorA
        // 1 and factorB 2 give key 2*3+1 = 7.
        indices.put(getTrueIndex(factorA, factorB, values.rowDimension()), dataRow.getDataRowIndex());
        ++numberOfCategories;
        if (aggregationType == AggregationType.SUM) {
            statistics.updateStatistic(StatisticsMap.StatisticName.ROW_COUNT, factorA, factorB, dataRow.getTargetStatistic(StatisticsMap.StatisticName.ROW_COUNT));
            statistics.updateStatistic(StatisticsMap.StatisticName.SUM_OF_SQUARES, factorA, factorB, dataRow.getTargetStatistic(StatisticsMap.StatisticName.SUM_OF_SQUARES));
        }
    }

    @Override
    public ConditionalResponse postUpdate() {
        log.debug("Beginning to compute two-way chi square");
        log.perfStart();
        // SUM uses MeaningfulDifferences with the extra statistics; any other aggregation type
        // goes through the chi-square test.
        if(aggregationType == AggregationType.SUM){
            outliers = outliersForSumAggregation();
        }else{
            outliers = outliersForCountAggregation();
        }        
        log.perfLog("Completed one-way chi square - numOutliers={}", outliers.size());
        log.perfStop();
        return ConditionalResponses.SUCCESS;
    }

    @Override
    public AnnotationResult<List<MeaningfulDifferencesResult.MeaningfulDifferencesData>> buildResult() {
        // Relies on postUpdate having set outliers.
        if (outliers.isEmpty()) {
            return new EmptyResult<>();
        }
        final List<MeaningfulDifferencesResult.MeaningfulDifferencesData> annotations = outliers.stream()
                .map(result -> {
                    // Outliers for cells that no data row ever filled have no row to point at, so
                    // they become null and are filtered out below.
                    if (shouldExcludeOutlier(result)) {
                        return null;
                    }
                    // The exclusion check above guarantees the key is present, so the unboxing
                    // here never meets null.
                    final int index = indices.get(getTrueIndex(result.categoryIndex._1, result.categoryIndex._2,values.rowDimension()));
                    return new MeaningfulDifferencesResult.MeaningfulDifferencesData(
                            index,
                            result.direction.toString().toLowerCase(),
                            result.expected,
                            result.pValue,
                            getCategoryNames(result.categoryIndex._1, result.categoryIndex._2),
                            getResponseName(),
                            getFactorNames(),
                            Optional.of(aggregationType));
                }).filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Every outlier may have been excluded, which also yields an empty result.
        if (annotations.isEmpty()) {
            return new EmptyResult<>();
        }
        return new MeaningfulDifferencesResult(annotations);
    }

    @Override
    public void decorate(final Decorator decorator, final SuggestedAnnotation annotationSuggestion, final Locale locale) {
         final AnnotationResult<List<MeaningfulDifferencesResult.MeaningfulDifferencesData>> result = getResult();
        // Decorates the response field when it carries an aggregation; otherwise the first
        // aggregated explanatory field, which throws PredictException if there is none.
        final int indexToBeDecorated = responseIsAggregated() ? metadata.getResponseIndex() : aggregatedExplanatoryIndex();
        if (!result.isEmpty()) {
            new MeaningfulDifferencesDecoration(indexToBeDecorated, new MessageServiceImpl(), aggregationType).decorate(decorator, result, locale);
        }
    }

    @Override
    public ConditionalResponse validateDataRow(final DataRowAdapter dataRow) {
        return ConditionalResponses.SUCCESS;
    }

    private List<CategoryName> getCategoryNames(final int factorACategoryIdx, final int factorBCategoryIdx) {
        return Arrays.asList(
                CategoryName.fromString(metadata.getCategoryNameForField(factorAIndex(), factorACategoryIdx)),
                factorBCategoryName(factorBCategoryIdx));
    }

    /**
     * Allows a 2x2 table or larger, or a table with one axis under 2 categories if the other has
     * at least 3; for example A=1, B=3 passes while A=1, B=2 fails.
     */
    private boolean hasEnoughCategories() {
        final int responseCategoryCount = factorACatCount();
        final int factorCategoryCount = factorBCatCount();
        if (responseCategoryCount >= 2 && factorCategoryCount >= 2) {
            return true;
        }
        if ((responseCategoryCount < 2 && factorCategoryCount >= 3) ||
                responseCategoryCount >= 3 && factorCategoryCount < 2) {
            return true;
        }
        return false;
    }
    
    /**
     * Picks the field to blame, checking branches in order: both under 2 names factor A; A under 2
     * with B under 3 names factor B; B under 2 with A under 3 names factor A; any other failing
     * case names the response. For A=2, B=1 the third branch applies and names factor A.
     */
    private ConditionalResponse tooFewCategories() {
        final int responseCategoryCount = factorACatCount();
        final int factorCategoryCount = factorBCatCount();
        String name;
        if (responseCategoryCount < 2 && factorCategoryCount < 2) {
            name = metadata.getNameOfField(factorAIndex());
        } else if (responseCategoryCount < 2 && factorCategoryCount < 3) {
            name = factorBName();
        } else if (factorCategoryCount < 2 && responseCategoryCount < 3) {
            name = metadata.getNameOfField(factorAIndex());
        } else {
            name = metadata.getResponseName();
        }
        return ConditionalResponses.TOO_FEW_CATEGORIES(name);
    }

    private String factorBName() {
        // A compound factor B has no single field, so its name joins the two repeat field names
        // with " | ".
        if (factorBIsCompound()) {
            final List<Integer> catRepeatIndices = categoricalRepeatFields();
            final int rep1 = catRepeatIndices.get(0);
            final int rep2 = catRepeatIndices.get(1);
            return metadata.getNameOfField(rep1) + " | " + metadata.getNameOfField(rep2);
        }
        return metadata.getNameOfField(factorBIndex());
    }
            

    private List<String> getFactorNames(){
        if (factorBIsCompound()) {
            final List<Integer> catRepeatIndices = categoricalRepeatFields();
            final int rep1 = catRepeatIndices.get(0);
            final int rep2 = catRepeatIndices.get(1);
            return Arrays.asList(
                    metadata.getNameOfField(factorAIndex()),
                    metadata.getNameOfField(rep1) + " | " + metadata.getNameOfField(rep2));
        }
        return Arrays.asList(
                metadata.getNameOfField(factorAIndex()),
                metadata.getNameOfField(factorBIndex()));
    }

    /**
     * Reverses the encoding used in factorBValue.
     */
    private CategoryName factorBCategoryName(final int catIndex) {
        if (factorBIsCompound()) {
            final List<Integer> catRepeatIndices = categoricalRepeatFields();
            final int rep1 = catRepeatIndices.get(0);
            final int rep2 = catRepeatIndices.get(1);
            final int nCatsRep2 = metadata.getCountOfFieldCategories(rep2);
            // catIndex was built as rep1Idx * nCatsRep2 + rep2Idx; with nCatsRep2 = 4, catIndex 9
            // splits into rep1Idx 2 and rep2Idx 1.
            final int rep1Idx = catIndex / nCatsRep2;
            final int rep2Idx = catIndex % nCatsRep2;
            return CategoryName.compound(metadata.getCategoryNameForField(rep1, rep1Idx),
                    metadata.getCategoryNameForField(rep2, rep2Idx));
        }
        return CategoryName.fromString(metadata.getCategoryNameForField(factorBIndex(), catIndex));
    }

    private AggregationType getAggregation() {
        return getAggregationTypeOfField(metadata.getResponseIndex());
    }

    /**
     * Converts a missing aggregation type into an IllegalArgumentException.
     */
    private AggregationType getAggregationTypeOfField(final int fieldIdx) {
        return metadata.getAggregationTypeOfField(fieldIdx)
                .orElseThrow(() -> new IllegalArgumentException("Expected field to have aggregation"));
    }

    private boolean responseIsAggregated() {
        return metadata.getAggregationTypeOfField(metadata.getResponseIndex()).isPresent();
    }

    private boolean factorBIsCompound() {
        // Only the two-repeat state folds two fields into the factor B axis.
        return getState() == State.ONE_EXPL_TWO_REPEAT;
    }

    private int factorAIndex() {
        return categoricalExplanatoryFields().get(0);
    }

    /**
     * Callers check factorBIsCompound first, because the compound state has no single field and
     * would reach the default branch and throw.
     */
    private int factorBIndex() {
        final List<Integer> explanatories = categoricalExplanatoryFields();
        final List<Integer> repeats = categoricalRepeatFields();
        final List<Integer> groups = fieldsForRole(FieldRole.GROUP, FieldType.CATEGORICAL);
        switch (getState()) {
            case TWO_EXPL: return explanatories.get(1);
            case ONE_EXPL_ONE_REPEAT: return repeats.get(0);
            case ONE_EXPL_ONE_GROUP: return groups.get(0);
            default: throw new IllegalStateException("Unknown state");
        }
    }

    /**
     * Datetime explanatory fields are treated as categorical here, while repeats and groups must
     * be strictly CATEGORICAL.
     */
    private List<Integer> categoricalExplanatoryFields() {
        return metadata.getExplanatoryFieldIndices().stream()
                .filter(i -> metadata.getFieldType(i) == FieldType.CATEGORICAL || metadata.getFieldType(i) == FieldType.DATETIME)
                .collect(Collectors.toList());
    }

    private List<Integer> categoricalRepeatFields() {
        return metadata.getFieldIndicesByRole(FieldRole.REPEAT).stream()
                .filter(idx -> metadata.getFieldType(idx) == FieldType.CATEGORICAL)
                .collect(Collectors.toList());
    }

    /**
     * Used only when the response itself carries no aggregation.
     */
    private int aggregatedExplanatoryIndex() {
        return metadata.getExplanatoryFieldIndices().stream()
            .filter(i -> metadata.getAggregationTypeOfField(i).isPresent())
            .findFirst()
            .orElseThrow(PredictException::new);
    }

    private boolean shouldExcludeOutlier(final InfluentialCategory result) {
        final int trueIndex = getTrueIndex(result.categoryIndex._1, result.categoryIndex._2, values.rowDimension());
        return !indices.containsKey(trueIndex);
    }

    /**
     * Passes the row count from update and the SUM-only statistics matrices together with the
     * values.
     */
    private List<InfluentialCategory> outliersForSumAggregation(){
        return MeaningfulDifferences.detect(values,AggregationType.SUM,numberOfCategories,statistics);
    }
    
    private List<InfluentialCategory> outliersForCountAggregation(){
        final ChiSquare chiSquareTest;
        // With a single factor B category the table is one column wide, so it is transposed and
        // the flag tells ChiSquare this was done.
        if (factorBCatCount() == 1) {
            // transpose the values matrix if factorB has only one category
            chiSquareTest = new ChiSquare(aggregationType,values.transpose(),true,threshold);
        } else {
            chiSquareTest = new ChiSquare(aggregationType,values,false,threshold);
        }
        // compute must run before getOutliers reads the result.
        chiSquareTest.compute();
        return chiSquareTest.getOutliers();
    }
    
    /**
     * Column-major layout: the column index times the row count plus the row index, so every cell
     * in a matrix with numRows rows gets a distinct key.
     */
    private int getTrueIndex(final int rowIdx, final int columnIdx, final int numRows) {
        return columnIdx * numRows + rowIdx;
    }

    private int factorACatCount() {
        return catCount(categoricalExplanatoryFields().get(0));
    }

    private int factorBCatCount() {
        final List<Integer> explanatories = categoricalExplanatoryFields();
        final List<Integer> repeats = categoricalRepeatFields();
        final List<Integer> groups = fieldsForRole(FieldRole.GROUP, FieldType.CATEGORICAL);
        switch (getState()) {
            case TWO_EXPL: return catCount(explanatories.get(1));
            case ONE_EXPL_ONE_REPEAT: return catCount(repeats.get(0));
            case ONE_EXPL_ONE_GROUP: return catCount(groups.get(0));
            // The compound axis holds every pairing of the two repeats' categories, so 3 and 4
            // categories give 12 columns.
            case ONE_EXPL_TWO_REPEAT: return catCount(repeats.get(0)) * catCount(repeats.get(1));
            default: throw new IllegalStateException("Unknown state");
        }
    }

    /**
     * Keeps only fields of the given role whose type exactly matches the requested type.
     */
    private List<Integer> fieldsForRole(final FieldRole role, final FieldType type) {
        return metadata.getFieldIndicesByRole(role).stream()
                .filter(i -> metadata.getFieldType(i) == type)
                .collect(Collectors.toList());
    }

    private int catCount(final int index) {
        return metadata.getCountOfFieldCategories(index);
    }

    private int factorAValue(final DataRowAdapter dataRow) {
        return (int) dataRow.getFieldValueByIndex(categoricalExplanatoryFields().get(0));
    }

    private int factorBValue(final DataRowAdapter dataRow) {
        final List<Integer> explanatories = categoricalExplanatoryFields();
        final List<Integer> repeats = categoricalRepeatFields();
        final List<Integer> groups = fieldsForRole(FieldRole.GROUP, FieldType.CATEGORICAL);
        switch (getState()) {
            case TWO_EXPL: return (int) dataRow.getFieldValueByIndex(explanatories.get(1));
            case ONE_EXPL_ONE_REPEAT: return (int) dataRow.getFieldValueByIndex(repeats.get(0));
            case ONE_EXPL_ONE_GROUP: return (int) dataRow.getFieldValueByIndex(groups.get(0));
            case ONE_EXPL_TWO_REPEAT:
                // The cast applies to each field value before the arithmetic; first-repeat index
                // 2, second-repeat index 1 with 4 second-repeat categories encode to 2*4+1 = 9.
                return (int) dataRow.getFieldValueByIndex(repeats.get(0)) * catCount(repeats.get(1))
                        + (int) dataRow.getFieldValueByIndex(repeats.get(1));
            default: throw new IllegalStateException("Unknown state");
        }
    }

    private String getResponseName() {
        // For SUM the response is reported by its own name; for any other aggregation the factor A
        // field name is used instead.
        if(aggregationType == AggregationType.SUM){
            return metadata.getResponseName();
        }else{
            return metadata.getNameOfField(categoricalExplanatoryFields().get(0));
        }
    }

    /**
     * Recomputed from metadata on every call; the first matching rule wins, the group state is
     * only reachable for SUM, the two-repeat state only for COUNT, and anything else throws
     * IllegalStateException.
     */
    private State getState() {
        final List<Integer> explanatories = categoricalExplanatoryFields();
        final List<Integer> repeats = categoricalRepeatFields();
        final List<Integer> groups = fieldsForRole(FieldRole.GROUP, FieldType.CATEGORICAL);
        if (explanatories.size() == 2) {
            return State.TWO_EXPL;
        }
        if (explanatories.size() == 1 && repeats.size() == 1) {
            return State.ONE_EXPL_ONE_REPEAT;
        }
        if (aggregationType == AggregationType.SUM && explanatories.size() == 1 && groups.size() == 1) {
            return State.ONE_EXPL_ONE_GROUP;
        }
        if (aggregationType == AggregationType.COUNT && explanatories.size() == 1 && repeats.size() == 2) {
            return State.ONE_EXPL_TWO_REPEAT;
        }
        throw new IllegalStateException("Unknown state");
    }

    /**
     * Each state names how factor B is chosen: a second explanatory field, a group, one repeat, or
     * two repeats combined.
     */
    private enum State {
        TWO_EXPL,
        ONE_EXPL_ONE_GROUP,
        ONE_EXPL_ONE_REPEAT,
        ONE_EXPL_TWO_REPEAT
    }
}
