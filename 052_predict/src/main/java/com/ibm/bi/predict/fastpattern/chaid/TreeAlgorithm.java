/*
 * Fits one decision tree over the predictors found by the one-way key-driver step and wraps it as
 * a Tree key driver. The constructor decides whether the best one-way predictor is strong enough
 * to be passed to the tree builder on its own. getResults maps every one-way driver to its column,
 * then rebuildIfNeeded fits the tree and refits recursively, pruning predictors the tree does not
 * split on or whose importance falls under a threshold. buildResult turns the final tree into
 * input fields, sorted target labels and a sort-index map, and keeps the tree only if its accuracy
 * beats the configured minimum.
 */
package com.ibm.bi.predict.fastpattern.chaid;

import com.ibm.bi.predict.algorithms.tree.DecisionTree;
import com.ibm.bi.predict.algorithms.tree.eval.EvaluationStatistic;
import com.ibm.bi.predict.algorithms.tree.eval.ModelEvaluation;
import com.ibm.bi.predict.algorithms.tree.util.TreeParameters;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.algorithm.Algorithm;
import com.ibm.bi.predict.fastpattern.chaid.util.TreeUtils;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.fastpattern.keydrivers.OneWayKeyDriver;
import com.ibm.bi.predict.fastpattern.keydrivers.TargetField;
import com.ibm.bi.predict.fastpattern.result.AlgorithmResult;
import com.ibm.bi.predict.fastpattern.result.InputField;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class TreeAlgorithm extends Algorithm<AlgorithmResult> {
    private final static Logger LOG = PredictLoggerFactory.getLogger(TreeAlgorithm.class);

    /**
     * Column of the first one-way driver when its accuracy clears the minimum for the target type;
     * otherwise null, and that null is what reaches DecisionTree.make.
     */
    private final DataColumn topOneWay;

    public TreeAlgorithm(DataPrep dataPrep, FastPatternContext context, List<OneWayKeyDriver> oneway) {
        super(dataPrep, context, oneway);

        // oneway must hold at least one driver, and its first entry is taken as the top one.
        // Factor indexes are 1-based, so index 3 reads driverColumns().get(2).
        DataColumn topOneWayColumn = dataPrep.driverColumns().get(oneway.get(0).getFactorIndex() - 1);
        double topOneWayAccuracy = oneway.get(0).getAccuracy();
        LOG.debug("Top oneway: {}, Accuracy: {}", topOneWayColumn, topOneWayAccuracy);

        FieldType targetType = dataPrep.targetColumn().getType();
        // Only numerical and categorical targets are tested, so any other type leaves topOneWay
        // null. The test is strict: accuracy equal to the minimum also gives null.
        if ((targetType == FieldType.NUMERICAL && topOneWayAccuracy > TreeParameters.continuous().minAccuracy()) ||
            (targetType == FieldType.CATEGORICAL && topOneWayAccuracy > TreeParameters.categorical().minAccuracy())) {
            topOneWay = topOneWayColumn;
        } else {
            topOneWay = null;
        }
    }

    @Override
    public AlgorithmResult getResults() {
        LOG.perfStart();
        LOG.perfLog("Starting tree computation.");

        // Predictors keep the order of the oneway list, which later decides which weak field is
        // dropped first.
        List<DataColumn> predictors = oneway.stream()
                .map(v -> dataPrep.driverColumns().get(v.getFactorIndex() - 1))
                .collect(Collectors.toList());

        String typeAsString = dataPrep.targetColumn().getType().toString().toLowerCase();
        LOG.debug("Defining Decision tree for {} target with {} predictors", typeAsString, predictors.size());
        LOG.debug("predictors = {}", predictors);

        final DecisionTree tree = rebuildIfNeeded(predictors);

        // log the first level split name
        if (tree.nodes().count() > 1) {
            // More than one node means the root has split, so its first child exists and names the
            // split field.
            LOG.debug("First split of the tree: {}", DecisionTree.splitField(tree.rootNode().children()[0]));
        }

        LOG.perfStop("Finished tree computation.");
        return buildResult(tree);
    }

    private DecisionTree rebuildIfNeeded(List<DataColumn> predictors) {
        // Each call fits a fresh tree from the given predictors, always with the same target,
        // topOneWay and context.
        DecisionTree tree = DecisionTree.make(dataPrep.targetColumn(), topOneWay, predictors,
                TreeUtils.decisionTreeContext(context)).fit();

        List<DataColumn> weakPredictors = predictorsWithWeakImportance(tree);
        LOG.debug("Number of predictors with zero importance removed: {}, Tree Stats: {}",
                weakPredictors.size(),
                tree.evaluateOnTrainingData());

        // Recursion ends when no predictor is weak, or when pruning leaves the list at its current
        // size.
        if (!weakPredictors.isEmpty()) {
            int predictorCount = predictors.size();
            // getUsedFieldInTree narrows predictors in place and returns that same list, so
            // predictorCount must be read first. Example: predictors [A, B, C], tree splits on A
            // and C, weak {B, C}: the list becomes [A, C], then C, the last weak entry, is
            // removed, leaving [A]. Since 1 < 3, the tree is refit on [A].
            List<DataColumn> usefulPredictors = getUsedFieldInTree(tree, predictors);
            // findFieldToRemove receives the already narrowed list. If no weak field is in it, the
            // first weak field is returned, and removing an absent field changes nothing.
            usefulPredictors.remove(findFieldToRemove(weakPredictors, predictors));
            if (usefulPredictors.size() < predictorCount) {
                tree = rebuildIfNeeded(usefulPredictors);
            }
        }
        return tree;
    }

    // remove predictor based on inputOrder, start from back
    private static DataColumn findFieldToRemove(List<DataColumn> fieldsWithZeroImportance,
                                                List<DataColumn> predictors) {
        // Scanning from the end drops the weak predictor that comes latest in input order.
        for (int i = predictors.size() - 1; i >= 0; i--) {
            DataColumn field = predictors.get(i);
            if (fieldsWithZeroImportance.contains(field)) {
                return field;
            }
        }
        return fieldsWithZeroImportance.get(0);
    }

    private List<DataColumn> getUsedFieldInTree(DecisionTree tree, List<DataColumn> predictorsInCurrentTree) {
        //extract the fields used to split in the current tree
        Set<DataColumn> used = tree.nodes()
                .map(DecisionTree::splitField)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        //remove the unused fields.
        predictorsInCurrentTree.retainAll(used);
        return predictorsInCurrentTree;
    }

    private List<DataColumn> predictorsWithWeakImportance(DecisionTree tree) {
        // Importance comes from training data. A field at or below the threshold counts as weak,
        // so with a threshold of 0 only fields of importance 0 or less qualify.
        ModelEvaluation eval = tree.evaluateOnTrainingData();
        double thresholdImp = calculateCutOffThreshold(tree, eval);

        // Create list of columns that are not important
        return eval.fieldImportance().entrySet().stream()
                .filter(e -> e.getValue() <= thresholdImp)
                .peek(s -> LOG.debug("\tPredictor with importance less than threshold: {}", s))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Calculate the importance cutoff for tree models
     *
     * @param tree The tree model
     * @param eval The evaluation statistics (accuracy)
     * @return A cutoff threshold. If the target is not categorical, or the importance multiplier is not kicking in,
     * then 0 is returned
     */
    private static double calculateCutOffThreshold(DecisionTree tree, ModelEvaluation eval) {
        double thresholdImp = 0;
        // nRows is a double, so nRows / 10000 is fractional; for example, 5000 training rows add
        // 0.5.
        double nRows = tree.getTrainingRows().length;

        if (tree.target().getType().equals(FieldType.CATEGORICAL)) {
            double treeAcc = eval.valueOf(EvaluationStatistic.CLASSIFICATION_IMPROVEMENT);
            TreeParameters categoricalTreeParams = tree.params();

            // The cutoff applies only when improvement plus the row term falls short of the
            // multiplier, and it grows with the shortfall. Example: improvement 0.2, 5000 rows,
            // multiplier 1.0, cutoff 0.05, adjustment 0.1 give a = 1.0 - 0.2 - 0.5 = 0.3 and a
            // threshold of 0.05 + 0.03 = 0.08.
            if (treeAcc + nRows / 10000 < categoricalTreeParams.getPredictorImportanceMultipler()) {
                double a = categoricalTreeParams.getPredictorImportanceMultipler() - treeAcc - nRows / 10000;
                thresholdImp = categoricalTreeParams.getPredictorImportanceCutoff() +
                               (a * categoricalTreeParams.getPredictorImportanceAdjustment());
            }
        }
        return thresholdImp;
    }

    private AlgorithmResult buildResult(DecisionTree tree) {
        LOG.perfStart();
        LOG.perfLog("Starting to build tree result.");

        // creates a list of input fields with importance and categories.
        List<InputField> inputFields = buildInputFields(tree);
        
        List<Category> targetCategories  =
                getSortedTargetCategories(tree.target().getCategories());

        // When the target has no category list, both the map and the labels are null, and the JSON
        // builder gets no translation.
        Map<Integer, Integer> categoryIndexMap  = targetCategories  == null ? null :
            getTargetCategoryIndexMap(targetCategories );
        String[] targetLabels  = targetCategories  == null ? null :
            getTargetCategoryLabels(targetCategories );

        // generate key driver
        KeyDriver keyDriver = new Tree(buildTreeId(inputFields),
                new TargetField(tree.target().getId(), targetLabels ),
                inputFields, tree, context, categoryIndexMap);

        LOG.perfStop("Finished building tree result.");

        //keep the tree only if the accuracy is better than the minimum accuracy
        if (keyDriver.getAccuracy() > tree.params().minAccuracy()) {
            return new AlgorithmResult(StatusCode.SUCCESS, Arrays.asList(keyDriver));
        } else {
            LOG.debug("Tree accuracy less or equal to 0.1 and filtered out: {}, target: {}", keyDriver, keyDriver.getTargetId());
            return new AlgorithmResult(StatusCode.SUCCESS, Collections.emptyList());
        }
    }

    private List<Category> getSortedTargetCategories(List<Category> targetCategories) {
        if (targetCategories == null) {
            return null;
        }

        // Set the sort index to the original index
        for (int i = 0; i < targetCategories.size(); i++) {
            // Stores each category's original position in the Category object itself, so the
            // position survives the sort; this changes the tree's own category objects.
            targetCategories.get(i).setSortIndex(i);
        }
        
        return targetCategories.stream().sorted(context.getTargetCategorySortingStrategy())
                .collect(Collectors.toList());
    }
    
    private Map<Integer, Integer> getTargetCategoryIndexMap(List<Category> sortedCategories) {
        Map<Integer, Integer> categoryIndexMap = new HashMap<>();
        
        for (int i = 0; i < sortedCategories.size(); i++) {
            // Map sorted index to original index
            categoryIndexMap.put(i, sortedCategories.get(i).getSortIndex());
        }
        
        return categoryIndexMap;
    }

    private String[] getTargetCategoryLabels(List<Category> sortedCategories) {
        Locale locale = context.getLocale("locale");
        // Labels follow the sorted order, so label i matches key i of the index map.
        return sortedCategories.stream()
                .map(c -> c.asString(locale))
                .toArray(String[]::new);
    }

    private static String buildTreeId(List<InputField> inputFields) {
        StringBuilder idBuilder = new StringBuilder("tree");
        // Example: fields with ids age and region give "tree_age_region".
        inputFields.forEach(inputField -> idBuilder.append("_" + inputField.getId()));
        return idBuilder.toString();
    }

    private List<InputField> buildInputFields(DecisionTree tree) {
        ModelEvaluation modelEvaluation = tree.evaluateOnTrainingData();
        Map<DataColumn, Double> fieldImportance = modelEvaluation.fieldImportance();
        List<InputField> inputFields = new ArrayList<>();

        fieldImportance.forEach((dataColumn, importance) ->
                addInputField(inputFields, dataColumn, importance)
        );

        return inputFields;
    }

    private void addInputField(List<InputField> inputFields, DataColumn dataColumn, Double importance) {
        inputFields.add(new InputField(dataColumn.getId(), dataColumn.getLabel(), importance, getCategoryLabels(dataColumn)));
    }

    private List<String> getCategoryLabels(DataColumn dataColumn) {
        // Numerical columns get an empty label list; other columns get each category rendered in
        // the context locale.
        if (dataColumn.getType() == FieldType.NUMERICAL) {
            return Collections.emptyList();
        }

        List<String> categoryLabels = new ArrayList<>();
        List<Category> categories = dataColumn.getCategories();

        for (Category category : categories) {
            categoryLabels.add(category.asString(context.getLocale("locale")));
        }

        return categoryLabels;
    }
}
