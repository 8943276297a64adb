package com.ibm.bi.predict.fastpattern.keydrivers.summary;

import com.ibm.bi.predict.algorithms.EvaluationStatistic;
import com.ibm.bi.predict.algorithms.table.AbstractChiSquareTestForCategTarget;
import com.ibm.bi.predict.data.DataFrame;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;

import java.util.EnumMap;
import java.util.Map;

/**
 * Abstract class defining statistics to summarize the influence of a predictor when trying to predict a
 * target field.  Different subclasses of this class are used for different types of target fields:  
 * for a {@link ContinuousSummaryStats} for a continuous target field or a {@link CategoricalSummaryStats}
 * for a categorical target field.
 * 
 */
public abstract class SummaryStats {

    /**
     * Subclasses fill this map in their constructors. Getters unbox its values, so reading a key
     * that was never put throws NullPointerException.
     */
    protected Map<EvaluationStatistic, Double> evaluation = new EnumMap<>(EvaluationStatistic.class);

    protected SummaryStats() {}

    public static SummaryStats construct(AccumStats4InteractTests accumStats, DataFrame dataFrame) {
        SummaryStats stats = null;
        // A numerical target always yields continuous stats. getAccuracy() goes into the R-squared
        // slot and getFitMeasure() into the adjusted slot. With OneWayAnovaAdapter, that stores
        // R-squared as 0.
        if (dataFrame.getFieldType(dataFrame.getTargetIndex()) == FieldType.NUMERICAL) {
            stats = new ContinuousSummaryStats(accumStats.getPValue(), accumStats.getAccuracy(),
                    accumStats.getFitMeasure());
        } else if (accumStats instanceof AbstractChiSquareTestForCategTarget) {
            AbstractChiSquareTestForCategTarget abstractAccumStats = (AbstractChiSquareTestForCategTarget) accumStats;
            // The accumulator's getAccuracy() becomes the simple classification accuracy.
            // getAdjustedR2() becomes the classification accuracy that
            // CategoricalSummaryStats.getAccuracy() later reports.
            stats = new CategoricalSummaryStats(accumStats.getPValue(),
                    abstractAccumStats.getAccuracy(), abstractAccumStats.getAdjustedR2());
        }

        return stats;
    }

    public double getPValue() {
        return evaluation.get(EvaluationStatistic.P_VALUE);
    }

    public abstract double getAdjustedRSquared();

    public abstract double getR2();

    public abstract double getClassificationAccuracy();

    public abstract double getSimpleClassificationAccuracy();

    public abstract double getAccuracy();

}
