/*
 * Scores a decision tree on a fixed set of rows and reports goodness-of-fit statistics and
 * per-field importance. On first access through valueOf or toString, the statistics are computed
 * once into an enum map: accuracy measures for a categorical target, residual and correlation
 * measures otherwise. Field importance rebuilds the tree without each split field in turn and
 * compares that restricted model's statistics with this one's; the sorted result is cached. A
 * static helper splits row indices into shuffled training and test sets.
 */
package com.ibm.bi.predict.algorithms.tree.eval;

import com.ibm.bi.predict.algorithms.tree.DecisionTree;
import com.ibm.bi.predict.algorithms.tree.util.TreeParameters;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ModelEvaluation {
    private static final Logger LOG = PredictLoggerFactory.getLogger(ModelEvaluation.class);
    private final DecisionTree tree;
    /**
     * Any target type other than CATEGORICAL is treated as numeric.
     */
    private final boolean numericTarget;
    private final int[] rows;
    /**
     * Filled lazily; the presence of ROW_COUNT marks it as computed.
     */
    private final Map<EvaluationStatistic, Double> statistics;
    /**
     * Null until fieldImportance is first called.
     */
    private LinkedHashMap<DataColumn, Double> fieldImportance;

    public ModelEvaluation(DecisionTree tree, int[] rows) {
        this.tree = tree;
        this.numericTarget = tree.target().getType() != FieldType.CATEGORICAL;
        this.rows = rows;
        this.statistics = new EnumMap<>(EvaluationStatistic.class);
    }

    /**
     * Returns {training rows, test rows}, each sorted ascending, after a shuffle driven by the
     * configured random source. Example: 10 rows with test fraction 0.25 give round(2.5) = 3 test
     * rows and 7 training rows.
     */
    public static int[][] partitionRowsIntoTrainingAndTest(int count, TreeParameters config) {
        int nTest = (int) Math.round(count * config.getTestFraction());
        int nTrain = count - nTest;
        List<Integer> rows = IntStream.range(0, count).boxed().collect(Collectors.toList());
        Collections.shuffle(rows, config.makeRandom());
        return new int[][]{
                rows.subList(0, nTrain).stream().mapToInt(i -> i).sorted().toArray(),
                rows.subList(nTrain, count).stream().mapToInt(i -> i).sorted().toArray(),
        };
    }

    public Map<DataColumn, Double> fieldImportance() {
        if (fieldImportance == null) {
            fieldImportance = calculateFieldImportance();
        }
        return fieldImportance;
    }

    @Override
    public String toString() {
        // Lists each statistic as NAME:value with three decimals, in enum order because the map is
        // an EnumMap.
        return statistics()
                .entrySet()
                .stream()
                .map(e -> String.format("%s:%3.3f", e.getKey(), e.getValue()))
                .collect(Collectors.joining(", "));
    }

    public Double valueOf(EvaluationStatistic statistic) {
        return statistics().get(statistic);
    }

    /**
     * Only columns that some node splits on get a score, and the result keeps the order given by
     * compareByValue.
     */
    private LinkedHashMap<DataColumn, Double> calculateFieldImportance() {
        Set<DataColumn> used = tree.nodes()
                .map(DecisionTree::splitField)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<DataColumn, Double> map = used.stream().collect(Collectors.toMap(c -> c, c -> fieldImportance(c, used)));
        return map.entrySet()
                .stream()
                .sorted(this::compareByValue)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (u, v) -> u, LinkedHashMap::new));
    }

    private int compareByValue(Map.Entry<DataColumn, Double> a, Map.Entry<DataColumn, Double> b) {
        // By importance descending
        int d = Double.compare(b.getValue(), a.getValue());
        // Ties are ordered by id alphabetically
        return d != 0 ? d : a.getKey().getId().compareTo(b.getKey().getId());
    }

    private Map<EvaluationStatistic, Double> statistics() {
        if (!statistics.containsKey(EvaluationStatistic.ROW_COUNT)) {
            statistics.put(EvaluationStatistic.ROW_COUNT, (double) rows.length);
            // Empty rows yield only ROW_COUNT, which keeps the ratios below from dividing by zero.
            if (rows.length == 0) {
                return statistics;
            }
            DataColumn target = tree.target();
            double[] actual = new double[rows.length];
            for (int i=0; i < actual.length; ++i) {
                actual[i] = target.getValue(rows[i]);
            }
            // Predicted target values, one per row, in the same order as actual.
            double[] expected = score(tree, rows);
            if (numericTarget) {
                evaluateForNumericTarget(expected, actual);
            }
            else {
                evaluateForCategoricalTarget(expected, actual);
            }
        }
        return statistics;
    }

    /**
     * Balanced accuracy is the mean hit rate per class seen in actual, and the null hypothesis
     * always predicts the most common class. Example: 10 rows in classes of 6 and 4, with 5 and 3
     * correct, give accuracy 0.8, balanced (5/6+3/4)/2 ≈ 0.79, null errors 4, model errors 2 and
     * improvement 1 - 2/4 = 0.5.
     */
    private void evaluateForCategoricalTarget(double[] expected, double[] actual) {
        int correctCount = 0;
        int n = actual.length;
        Map<Double, Integer> correctByClass = new HashMap<>();
        Map<Double, Integer> countByClass = new HashMap<>();
        for (int i=0; i < n; i++) {
            double v = actual[i];
            boolean correct = NumericUtils.equals(expected[i], v);
            if (correct) {
                correctCount++;
                correctByClass.put(v, correctByClass.getOrDefault(v, 0) + 1);
            }
            countByClass.put(v, countByClass.getOrDefault(v, 0) + 1);
        }
        int mostCommonCount =
                countByClass
                        .values()
                        .stream()
                        .mapToInt(i -> i)
                        .max()
                        .orElse(-1);
        double nullHypothesisErrors = n - mostCommonCount;
        double modelErrors = n - correctCount;
        double accuracyByClass = 0;
        for (Map.Entry<Double, Integer> c : countByClass.entrySet()) {
            accuracyByClass += (double) correctByClass.getOrDefault(c.getKey(), 0) / countByClass.get(c.getKey());
        }
        statistics.put(EvaluationStatistic.CLASSIFICATION_ACCURACY, (double) correctCount / n);
        statistics.put(EvaluationStatistic.BALANCED_CLASSIFICATION_ACCURACY, accuracyByClass / countByClass.size());
        statistics.put(EvaluationStatistic.CLASSIFICATION_IMPROVEMENT, 1 - (modelErrors / nullHypothesisErrors));
        statistics.put(EvaluationStatistic.CLASSIFICATION_ERRORS, modelErrors);
        statistics.put(EvaluationStatistic.NULL_HYPOTHESIS_ERRORS, nullHypothesisErrors);
    }

    /**
     * sxx sums squared deviations of actual values and syy those of predictions, so CORRELATION is
     * their Pearson correlation and FRACTION_VARIANCE_EXPLAINED is 1 - residual/total.
     */
    private void evaluateForNumericTarget(double[] expected, double[] actual) {
        double eMean = mean(expected);
        double aMean = mean(actual);
        double sxy = 0;
        double sxx = 0;
        double syy = 0;
        double ssr = 0;
        for (int i=0; i < actual.length; ++i) {
            ssr += (expected[i] - actual[i]) * (expected[i] - actual[i]);
            double e = expected[i] - eMean;
            double o = actual[i] - aMean;
            sxx += o * o;
            syy += e * e;
            sxy += o * e;
        }
        statistics.put(EvaluationStatistic.RESIDUAL_SUM_OF_SQUARES, ssr);
        statistics.put(EvaluationStatistic.CORRELATION, sxy / Math.sqrt(sxx * syy));
        statistics.put(EvaluationStatistic.FRACTION_VARIANCE_EXPLAINED, 1 - (ssr / sxx));
    }

    /**
     * Compares this evaluation with that of a tree that uses all the other predictors. For a
     * numeric target the score is the share of the restricted residual that the full model removes
     * (restricted 80, full 60 gives 0.25); otherwise it is the gain in classification improvement
     * over the restricted model's shortfall (0.5 vs 0.2 gives 0.3/0.8 = 0.375).
     */
    private double fieldImportance(DataColumn predictor, Set<DataColumn> predictors) {
        Set<DataColumn> leaveOutOnePredictors = new LinkedHashSet<>(predictors);
        leaveOutOnePredictors.remove(predictor);
        LOG.debug(() -> String.format("Calculating field importance leaving out %s from %s", predictor.toString(), predictors.toString()));
        ModelEvaluation restricted = tree.withDifferentPredictors(leaveOutOnePredictors).evaluateOnTrainingData();
        double score;
        if (numericTarget) {
            double fullModelSSR = valueOf(EvaluationStatistic.RESIDUAL_SUM_OF_SQUARES);
            double restrictedSSR = restricted.valueOf(EvaluationStatistic.RESIDUAL_SUM_OF_SQUARES);
            score = (restrictedSSR - fullModelSSR) / restrictedSSR;
        }
        else {
            double fullModelAccuracy = valueOf(EvaluationStatistic.CLASSIFICATION_IMPROVEMENT);
            double restrictedAccuracy = restricted.valueOf(EvaluationStatistic.CLASSIFICATION_IMPROVEMENT);
            score = (fullModelAccuracy - restrictedAccuracy) / (1 - restrictedAccuracy);
        }
        // Rounding noise near zero becomes zero, and negative scores are clamped to zero.
        if (Math.abs(score) < 1e-12) {
            score = 0;
        }
        return Math.max(score, 0);
    }

    private static double mean(double[] values) {
        double d = 0.;
        for (double value : values) {
            d += value;
        }
        return d / values.length;
    }

    private static double[] score(DecisionTree tree, int[] rows) {
        // Maps column ids to columns so that the scorer's lookup of a value by id and row reads
        // from that predictor column.
        Map<String, DataColumn> predictorMap = tree.predictors().stream().collect(Collectors.toMap(DataColumn::getId, p -> p));
        return tree.score((s, i) -> predictorMap.get(s).getValue(i), rows);
    }
}
