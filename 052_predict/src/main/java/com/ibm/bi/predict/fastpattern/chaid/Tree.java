/*
 * A key driver that wraps a fitted decision tree. The constructor does all the work: it serializes
 * the tree to JSON through a builder, counts the nodes, finds the greatest node depth and
 * evaluates the tree to get an accuracy score. The getters then return those stored values.
 * Equality is delegated to compareTo, and hashing uses the id and accuracy.
 */
package com.ibm.bi.predict.fastpattern.chaid;

import com.ibm.bi.predict.algorithms.tree.DecisionTree;
import com.ibm.bi.predict.algorithms.tree.eval.EvaluationStatistic;
import com.ibm.bi.predict.algorithms.tree.eval.ModelEvaluation;
import com.ibm.bi.predict.algorithms.tree.util.TreeParameters;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.chaid.serialize.TreeJsonBuilder;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.fastpattern.keydrivers.TargetField;
import com.ibm.bi.predict.fastpattern.result.InputField;
import com.ibm.bi.predict.fastpattern.util.KeyDriverType;
import com.ibm.bi.predict.graph.TreeNode;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.json.JSONObject;

public class Tree extends KeyDriver {
    private JSONObject structure;
    private double accuracy;
    //only for classification trees
    private double simpleClassificationAccuracy;
    private int nodeCount;
    private int treeMaxDepth;

    private DecisionTree decisionTree;

    /**
     * Builds the target field from the tree's own categories in their given order and passes no
     * sort map, so the JSON builder receives null.
     */
    public Tree(String id, List<InputField> inputFields, DecisionTree tree, FastPatternContext context) {
        this(id, new TargetField(tree.target().getId(), toCategoryArray(tree.target().getCategories(),
                                                                        context.getLocale("locale"))),
             inputFields, tree, context, null);
    }
    
    public Tree(String id, TargetField targetField, List<InputField> inputFields, DecisionTree tree,
                FastPatternContext context, Map<Integer, Integer> targetCategorySortConvert) {
        super(id, inputFields, targetField, context);
        // newJsonBuilder is an overridable hook that supplies the builder. The map translates
        // sorted category positions back to original ones and may be null.
        structure = newJsonBuilder(tree, context.getLocale("locale"))
                .build(targetCategorySortConvert);
        if (tree.nodes() != null) {
            // nodes() is called again for the depth because a stream can be consumed only once. If
            // it returned an empty stream, max() would be empty and getAsInt would throw
            // NoSuchElementException.
            nodeCount = (int) tree.nodes().count();
            treeMaxDepth = tree.nodes().mapToInt(TreeNode::depth).max().getAsInt();
        }
        decisionTree = tree;

        // A positive test fraction for the target's type means rows were held out, so the score
        // comes from test data; at 0 it falls back to training data.
        double treeConfig;
        if (tree.target().getType() == FieldType.NUMERICAL) {
            treeConfig = TreeParameters.continuous().getTestFraction();
        } else {
            treeConfig = TreeParameters.categorical().getTestFraction();
        }
        ModelEvaluation modelEval = treeConfig > 0 ? tree.evaluateOnTestData() : tree.evaluateOnTrainingData();
        // Numerical targets score by fraction of variance explained. All other types score by
        // classification improvement and also record plain accuracy, which otherwise stays 0.
        if (tree.target().getType() == FieldType.NUMERICAL) {
            accuracy = modelEval.valueOf(EvaluationStatistic.FRACTION_VARIANCE_EXPLAINED);
        } else {
            accuracy = modelEval.valueOf(EvaluationStatistic.CLASSIFICATION_IMPROVEMENT);
            simpleClassificationAccuracy = modelEval.valueOf(EvaluationStatistic.CLASSIFICATION_ACCURACY);
        }
    }

    public double getSimpleClassificationAccuracy() {
        return simpleClassificationAccuracy;
    }

    @Override
    public double getPValue() {
        // Trees carry no p-value, so 0 is reported.
        return 0;
    }

    @Override
    public double getAccuracy() {
        return accuracy;
    }

    @Override
    public KeyDriverType getType() {
        return KeyDriverType.TREE;
    }

    public JSONObject getStructure() {
        return structure;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public int getMaxDepth() {
        return treeMaxDepth;
    }

    @Override
    public String toString() {
        return "\n Tree: ID: " + id + " - Accuracy: " + getAccuracy();
    }

    protected TreeJsonBuilder newJsonBuilder(DecisionTree tree, Locale locale) {
        return new TreeJsonBuilder(tree, locale);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and non-Tree objects before the cast in isTree; two trees are
        // equal only when compareTo returns 0.
        if (o instanceof Tree && isTree(o)) {
            return true;
        }
        return false;
    }
    
    private boolean isTree(Object o){
        return this.compareTo((Tree) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id,getAccuracy());
    }

    public DecisionTree getDecisionTree() {
        return decisionTree;
    }
}
