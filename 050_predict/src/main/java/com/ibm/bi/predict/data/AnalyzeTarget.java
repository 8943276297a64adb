package com.ibm.bi.predict.data;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.exceptions.UserMessageException;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.result.MessageCode;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Optional;

/**
* Handles the target column, returning boolean for values where the alg should not learn from.
* This mostly deals with zero inflation, which happens when a variable has too many zeros.
* Zero inflation is only checked when the 'treatZeroInflatedAsMissing' option is set.
*/
public class AnalyzeTarget {
    /**
     * Decided once when the object is built; filter and the status method read it on every call
     * and never recompute it.
     */
    private final boolean isZeroInflated;
    private static final double SECOND_BIN = 2.0;
    private static final Logger LOG = PredictLoggerFactory.getLogger(AnalyzeTarget.class);

    public AnalyzeTarget(boolean isZeroInflated) {
        this.isZeroInflated = isZeroInflated;
    }


    public AnalyzeTarget(DataAccessProvider provider, ParamsInfo params, DataContext context) {
        // Arguments run left to right, so the params are added to the context before the target
        // index is read and the options are looked up.
        this(provider, context.addParamsInfo(params), params.getTargetIndex());
    }

    public AnalyzeTarget(DataAccessProvider provider, DataContext context, Optional<Integer> targetIndex) {
        boolean treatZeroAsMissing = context.getBoolean("treatZeroInflatedAsMissing", false);
        int binCount = context.getInt("binCount", 5);
        // The zero-inflation scan runs before the degeneracy check, so a full pass over the data
        // happens even when the target is then rejected.
        isZeroInflated = isZeroInflated(treatZeroAsMissing, provider, targetIndex, binCount);
        if (isZeroInflated) {
            LOG.debug("The target is zero-inflated");
        }
        // A degenerate target stops construction with DEGENERATE_TARGET. With no target index the
        // check passes.
        if (!isNonDegenerated(provider, context, targetIndex)) {
            LOG.warn("The target is a degenerate field and excluded from further analysis");
            throw new UserMessageException(MessageCode.DEGENERATE_TARGET);
        }
    }

    private static boolean isNonDegenerated(DataAccessProvider provider
            , DataContext context, Optional<Integer> targetIndex) {
        NonDegeneratedColumn nonDegeneratedColumn = new NonDegeneratedColumn(
                context.getDouble("maxRatioOfUniquesToTotalRows", 0.5)
                , context.getInt("minCategoriesToBeUseful", 2));
        if (targetIndex.isPresent()) {
            return nonDegeneratedColumn.isNonDegenerated(targetIndex.get(), provider.getMetaData());
        }
        // With no target index, the target is never treated as degenerate.
        return true;
    }


    /**
     * Checks if the given row should be added to the data being processed.
     *
     */
    public boolean filter(Double rowTarget, FieldType type) {
        // Rows with a missing target are always dropped, zero-inflated or not.
        if (NumericUtils.isMissingValue(rowTarget)) {
            return false;
        }
        if (isZeroInflated) {
            // For a zero-inflated target, zero targets are dropped as well, so the algorithm does
            // not learn from them.
            return !NumericUtils.equals(rowTarget, 0);
        }
        return true;
    }

    /** If the target is zero inflated adds the corresponding status to it. */
    public void setTargetZeroInflationStatus(DataColumn target) {
        if (target != null && isZeroInflated) target.addStatus(DataColumn.Status.ZERO_INFLATED);
    }

    public boolean isZeroInflatedTarget() {
        return isZeroInflated;
    }

    /**
     * Checks if the target looks like zero-inflated using heuristics.
     * @return true if number of 0's is bigger than what would be expected in the 2nd bin.
     */
    private static boolean isZeroInflated(boolean treatZeroAsMissing, DataAccessProvider provider, Optional<Integer> targetIndex, int binCount) {
        // Without a target index the counts come back as {0, 0}, so the result is always false.
        FieldType type = FieldType.NUMERICAL;
        if (targetIndex.isPresent()) {
            type = provider.getMetaData().getFieldType(targetIndex.get());
        }
        // Categorical targets are never checked for zero inflation.
        if (treatZeroAsMissing && !type.equals(FieldType.CATEGORICAL)) {
            int[] counts = countZeroAndMissingValuesInData(provider, targetIndex);
            int zeroCount = counts[0];    // number of inflated zeros
            int missingCount = counts[1]; // number of missing values
            MetaData metaData = provider.getMetaData();
            int validValueCount = metaData.rowCount() - missingCount; // number of non-missing values (include zeros)

            // if zero-count > 2*mean (the expected number of values per bin)
            return zeroCount > (SECOND_BIN * validValueCount / binCount);
        }
        return false;
    }

    /**
     * @return array[0]=number of 0; array[1]=number of missing values
     */
    private static int[] countZeroAndMissingValuesInData(DataAccessProvider provider, Optional<Integer> targetIndex) {
        if (!targetIndex.isPresent()) return new int[]{0, 0};

        int zeroCount = 0;
        int missingCount = 0;
        DataIterator it = provider.getDataIterator();
        while (it.hasNext()) {
            DataRow row = it.next();
            double targetValue = row.getValue(targetIndex.get());
            // NaN is counted as missing before the zero test. A zero is matched through
            // NumericUtils.equals, not ==.
            if (Double.isNaN(targetValue)) missingCount++;
            else if (NumericUtils.equals(targetValue,0)) zeroCount++;
        }
        // The loop leaves the iterator at its end, so it is reset before returning.
        it.reset();
        return new int[]{zeroCount, missingCount};
    }

}
