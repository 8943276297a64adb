package com.ibm.bi.predict.algorithms.tree;

import com.ibm.bi.predict.algorithms.tree.eval.ModelEvaluation;
import com.ibm.bi.predict.algorithms.tree.summary.SummaryStats;
import com.ibm.bi.predict.algorithms.tree.util.TreeParameters;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.fastpattern.util.IntList;
import com.ibm.bi.predict.fastpattern.util.IntListPool;
import com.ibm.bi.predict.graph.TreeNode;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToDoubleBiFunction;
import java.util.stream.Stream;

import org.apache.commons.lang.mutable.MutableDouble;

/**
 * A Decision Tree algorithm suitable for predicting categorical and continuous data.
 * The tree is grown level by level, splitting each node by the predictor giving the
 * largest reduction in impurity, and optionally pruned back to a maximum size.
 */
public class DecisionTree
{
    private static final Logger LOG = PredictLoggerFactory.getLogger(DecisionTree.class);

    /** The target column used for classification. */
    private final DataColumn target;

    /** The columns used for predicting the target. */
    private final Collection<DataColumn> predictors;

    /** The reduction in impurity by a given set of criteria must be at least this for the split to go ahead. */
    private final double minimumInformationGain;

    /** Minimum number of entries in each leaf node. */
    private final int minNodeSize;

    /** Maximum number of nodes in the tree. */
    private final int maxTreeSize;

    /** Whether to prune the resulting tree. */
    private final boolean isPruningEnabled;

    /** Each model fit takes the training data and partitions them into two sets.
     * One of which, the training rows are used to fit models. */
    private final int[] trainingRows;

    /** Each model fit takes the training data and partitions them into two sets.
     * One of which, the test rows are used to evaluate models. */
    private final int[] testingRows;

    /** The root of the tree. */
    private final TreeNode<NodeContent> root;

    /** Predictor that must be used for the split at the root, or null if there is none. */
    private final DataColumn firstSplit;

    /** Pool of the short-lived row lists used by the tree. */
    private final IntListPool pool;

    /** Responsible for merging partitions of nodes. */
    private final PartitionNodesMerger partitionNodesMerger;

    /** Cached value of the options for the target column type. */
    private final TreeParameters params;

    /** Context supplying the parameters and options for the tree. */
    private final DecisionTreeContext context;

    /** State of the tree */
    private boolean fitted;

    /**
     * Construct a decision tree ready for fitting using one of the {@link #fit()} methods
     * @param target column to predict
     * @param highScorePredictor predictor to use for the first split, if it is one of the predictors
     * @param predictors to use to build model
     * @param context context with parameters for the target type
     * @return new tree instance
     */
    public static DecisionTree make(DataColumn target, DataColumn highScorePredictor, Collection<DataColumn> predictors, DecisionTreeContext context)
    {
        // Partition the rows of the data into those for training and those for testing
        int[][] partitionedRows = ModelEvaluation.partitionRowsIntoTrainingAndTest(target.rowCount(), context.treeParametersForTargetType(target.getType()));
        return new DecisionTree(target, highScorePredictor, predictors, context, partitionedRows[0], partitionedRows[1]);
    }

    /**
     * Construct a decision tree ready for fitting, using the given training and testing rows.
     * @param target
     * @param highScorePredictor
     * @param predictors
     * @param trainingRows
     * @param testingRows
     * @param context
     * @return new tree instance
     */
    public static DecisionTree make(DataColumn target, DataColumn highScorePredictor, Collection<DataColumn> predictors, int[] trainingRows, int[] testingRows, DecisionTreeContext context)
    {
        return new DecisionTree(target, highScorePredictor, predictors, context, trainingRows, testingRows);
    }

    /**
     * Return the column used to split the data at a specific node in the decision tree.
     * @param node to get split column for
     * @return the column used to split data at node
     */
    public static DataColumn splitField(TreeNode<NodeContent> node)
    {
        return node.content().splitBy();
    }

    /**
     * Calculate the total impurity reduction for the entire tree, by summing the
     * impurity of all the leaf nodes.
     * @param tree
     * @return total impurity for the tree, this is usually >= 0.0 and <= 1.0
     */
    static double totalImpurityReduction(TreeNode<NodeContent> tree)
    {
        MutableDouble leafImpurity = new MutableDouble();
        tree.walk(n ->
                {
                    if (n.isLeaf())
                    {
                        leafImpurity.add(n.content().totalImpurity());
                    } }, true);

        // The result is the fraction of this node's impurity removed by its leaves. For example, a
        // root impurity of 0.5 with leaf impurities summing to 0.2 gives 1 - 0.2/0.5 = 0.6. For a
        // leaf the result is 0. A root impurity of zero makes this double division give NaN or
        // infinity rather than throw.
        return (1.0 - (leafImpurity.doubleValue() / tree.content().totalImpurity()));
    }

    /**
     * Create a new decision tree to fit the target, this is not ready to extract results, but
     * fitting can be performed with {@link #fit()}.
     * @param target column we want to predict in the tree
     * @param oneWay column that best predicts the target based on the data
     * @param predictors to use to build model for target
     * @param context context with parameters for the target type
     * @param trainingRows rows to use in model fitting
     * @param testingRows rows to use to evaluate model
     */
    private DecisionTree(DataColumn target, DataColumn oneWay, Collection<DataColumn> predictors, DecisionTreeContext context, int[] trainingRows, int[] testingRows)
    {
        this.target = target;
        this.predictors = predictors;
        this.trainingRows = trainingRows;
        this.testingRows = testingRows;
        this.context = context;

        // Parameters are cached first because the size and gain thresholds below are derived from
        // them and from the root built next.
        params = context.treeParametersForTargetType(target().getType());

        pool = new IntListPool();

        // Initialise the root of the tree, which contains all rows used in training the model
        root = TreeNodeBuilder.makeRoot(target, IntList.wrapping(trainingRows));

        // Configuration parameters for building the tree
        minNodeSize = params.minNodeSize(root.content().rowCount());
        // Both thresholds depend on the root's row count and impurity, so they scale with the
        // training rows rather than being fixed constants.
        minimumInformationGain = params.minimumInformationGain(root.content().totalImpurity());
        maxTreeSize = params.maxTreeSize();
        isPruningEnabled = params.isPruningEnabled();

        // A suggested first split is ignored unless it is one of the predictors, so the root is
        // never forced onto a column outside the model.
        if (oneWay == null || !predictors.contains(oneWay))
        {
            firstSplit = null;
        }
        else
        {
            firstSplit = oneWay;
        }
        // The merger shares the minimum node size and the row-list pool, so lists it takes or
        // releases come from the same pool the tree uses.
        partitionNodesMerger = new PartitionNodesMerger(target,
                                                        minNodeSize,
                                                        params.minimumInformationGainForMerge(root.content().totalImpurity()),
                                                        pool);
        // The tree builder is not yet fitted.
    }

    /**
     * Instantiate a tree model that is already fitted.
     * @param root of the decision tree
     * @param target to predict in the tree
     */
    public DecisionTree(TreeNode<NodeContent> root, DataColumn target)
    {
        this.target = target;

        // Banish all but the tree content
        predictors = null;
        // This constructor keeps only the root and target. The training state is null, so
        // evaluation or refitting has no rows to work with.
        trainingRows = null;
        testingRows = null;

        context = null;
        params = null;
        pool = null;
        minNodeSize = 0;
        minimumInformationGain = 0;
        maxTreeSize = 0;
        isPruningEnabled = false;
        partitionNodesMerger = null;

        this.root = root;
        firstSplit = null;
        // Marking it fitted makes fit() throw, and lets the query methods run on the supplied
        // root.
        fitted = true;
    }

    public DecisionTreeContext context()
    {
        return context;
    }

    /**
     * Run the model on a sample of the data.
     * @return results of applying the tree to samples of test data
     */
    public ModelEvaluation evaluateOnTestData()
    {
        // This fits lazily if needed, unlike checkFitted(), which throws.
        ensureFitted();
        return new ModelEvaluation(this, testingRows);
    }

    /**
     * Run the model on a sample of the data.
     * @return results of applying the tree to samples of train data
     */
    public ModelEvaluation evaluateOnTrainingData()
    {
        ensureFitted();
        return new ModelEvaluation(this, trainingRows);
    }

    /**
     * Find a leaf node in the tree applicable to the data record.
     * @param rowData accessor to the data record to classify
     * @return leaf in the tree corresponding to data or node containing data when there is no leaf
     */
    public TreeNode<NodeContent> findLeaf(Function<String, Object> rowData)
    {
        return findLeaf(root, rowData);
    }

    /* -------------- */
    /* Main fit calls */
    /* -------------- */

    /**
     * Construct the decision tree model.
     * @return newly fitted model
     */
    public DecisionTree fit()
    {
        if (fitted)
        {
            // Fitting twice is refused because the nodes already carry children from the first
            // build.
            throw new IllegalStateException("Tree was already fitted to the data");
        }

        long start = System.currentTimeMillis();

        // Building stops once the tree exceeds twice maxTreeSize, so pruning, when enabled, has
        // extra nodes to choose from. Without pruning the tree can end up larger than maxTreeSize.
        List<TreeNode<NodeContent>> forSplitting = buildTree();
        if (isPruningEnabled)
        {
            pruneTree();
        }

        // Nodes were still left for splitting when building stopped
        if (!forSplitting.isEmpty())
        {
            // A non-empty list means building stopped on the size limit or the iteration cap while
            // nodes were still waiting to be split.
            LOG.debug("Tree exceeded limit on number of nodes and fitting was terminated early");
        }
        // This must be set before nodes() is called below, since nodes() throws on an unfitted
        // tree.
        fitted = true;

        long elapsed = System.currentTimeMillis() - start;
        LOG.debug("Built tree of size " + nodes().count() + " in " + (elapsed / 1000.0) + "s");
        return this;
    }

    public boolean fitted()
    {
        return fitted;
    }

    public DataColumn getFirstSplit()
    {
        return firstSplit;
    }

    public int[] getTrainingRows()
    {
        return trainingRows;
    }

    /**
     * Return the terminal nodes of the decision tree.
     * @return stream of the node that are leaves
     */
    public Stream<TreeNode<NodeContent>> leafNodes()
    {
        // This throws rather than fitting, unlike the evaluate methods.
        checkFitted();
        return root.descendants().stream().filter(TreeNode::isLeaf);
    }

    /**
     * Get all the nodes in the decision tree.
     * @return stream of all Nodes in the part of the tree model created
     */
    public Stream<TreeNode<NodeContent>> nodes()
    {
        checkFitted();
        return root.descendants().stream();
    }

    public SummaryStats overallStats()
    {
        // This needs no fit check because the root and its statistics exist from construction.
        return root.content().stats();
    }

    public TreeParameters params()
    {
        return params;
    }

    public Collection<DataColumn> predictors()
    {
        return predictors;
    }

    public TreeNode<NodeContent> rootNode()
    {
        return root;
    }

    public double[] score(ToDoubleBiFunction<String, Integer> predictorValues, int[] rows)
    {
        checkFitted();
        double[] scores = new double[rows.length];
        for (int i = 0; i < scores.length; i++)
        {
            int row = rows[i];
            // Values reach findLeaf boxed as Double, which is what the split-value sets hold. If
            // no child matches, the returned node is internal, and its expected value is used as
            // the score.
            TreeNode<NodeContent> leaf = findLeaf(s -> predictorValues.applyAsDouble(s, row));
            scores[i] = leaf.content().expectedValue();
        }
        return scores;
    }

    public DataColumn target()
    {
        return target;
    }

    public DecisionTree withDifferentPredictors(Collection<DataColumn> predictors)
    {
        // The new tree reuses this tree's row split and starts unfitted. The first split survives
        // only if it is in the new predictors.
        return new DecisionTree(target, firstSplit, predictors, context, trainingRows, testingRows);
    }

    /* ---------------- */
    /* package private functions */
    /* ---------------- */

    /**
     * Make the "best" possible split of NodePartition node given the current data.
     * This routine sets the children of node when a split is made.
     *
     * @param node to be split into children
     * @return children nodes found by split, or null if the split was not made on any predictor
     */
    TreeNode<NodeContent>[] makeBestSplit(TreeNode<NodeContent> node)
    {
        LOG.debug(() -> "Making best split for node " + node.toString());

        // Find the best partition which increases delta t the most
        NodePartition best = findBestPartition(node);

        // Not a suitable partition to include
        if (best == null)
        {
            LOG.trace(() -> "Making best split found no suitable partition");
            return null;
        }
        // Split up the node in this way
        node.setChildren(best.parts);

        // The chosen parts are now the node's children and are returned so the next level
        // considers them for splitting.
        TreeNode<NodeContent>[] result = best.parts;
        LOG.debug(() -> "Making best split used " + best + ", resulting in " + result.length + " new nodes");
        return result;
    }

    /**
     * Make a partition of the NodePartition node given the data.
     * Computes the changes to the statistics and impurity of the node were it to be modified as described.
     * Depending on the configuration, split the node by value classifications.
     *
     * @param node this is the node containing the content that should be split into
     * @param splittingColumn column in the data to use to split these rows
     * @return a partition that might be chosen
     */
    NodePartition makePartition(TreeNode<NodeContent> node, DataColumn splittingColumn)
    {
        LOG.debug(() -> "Making partition for node " + node.toString() + " using " + splittingColumn.toString());

        // Null means this column cannot divide the node's rows.
        TreeNode<NodeContent>[] parts = TreeNodeBuilder.splitByColumnValues(node, splittingColumn, pool);

        if (parts == null)
        {
            LOG.trace(() -> "Making partition did not find a valid partition");
            return null;
        }

        LOG.trace(() -> "Making partition created " + parts.length + " parts");

        NodePartition partition = new NodePartition(splittingColumn, parts, node);

        if (partition.informationGain < minimumInformationGain)
        {
            // Not worth going forward with. Return its lists to the pool
            partition.releaseListsToPool(pool);
            // The rejected parts' row lists are released here, since nothing else holds them.
            return null;
        }
        // All is good! Maybe this partition of the node is worth considering?
        NodePartition nodePartition = partitionNodesMerger.merge(partition);
        LOG.trace(() -> "Making partition resulted in " + nodePartition);
        return nodePartition;
    }

    /* ---------------- */
    /* private functions */
    /* ---------------- */

    private List<TreeNode<NodeContent>> buildTree()
    {
        // Root node contains all the data...
        List<TreeNode<NodeContent>> forSplitting = Collections.singletonList(root);
        // The working list starts as the root alone. Each level replaces it with the children
        // produced by successful splits, for at most 99 levels.
        LOG.debug(() -> String.format("Building tree for %s using %d predictors", target.getId(), predictors.size()));
        LOG.debug(() -> String.format("Predictors = %s", predictors.toString()));

        // Keep digging deeper into the tree, reducing the impurity at each level
        for (int iteration = 1; iteration < 100; iteration++)
        {
            if (forSplitting.isEmpty())
            {
                break;
            }
            int oldSize = forSplitting.size();
            // The three-argument collect flattens each child array and merges per-thread lists, so
            // it gives the same contents with the parallel stream.
            forSplitting = streamOf(forSplitting)
                    // Eliminate leaves that are too small for splitting
                    .filter(this::isSplitCandidate)
                    // Try to find the biggest drop in impurity by splitting
                    .map(this::makeBestSplit)
                    .filter(Objects::nonNull)
                    // Take all the results of successful splits for
                    // consideration for further splitting at the next level
                    .collect(ArrayList::new, Collections::addAll, ArrayList::addAll);

            // Terminate the tree building if it is now grown too large.
            if (root.descendants().size() > (maxTreeSize * 2))
            {
                // The size is only checked after a whole level, so the final level can overshoot.
                // For example, with maxTreeSize 50, building stops at the first level that leaves
                // more than 100 nodes.
                break;
            }
            final int idx = iteration;
            int newSize = forSplitting.size();
            LOG.debug(() -> String.format("Tree Iteration #%d: #nodes=%d, impurity=%2.5f, remaining nodes was %d and now is %d",
                                          idx,
                                          root.descendants().size(),
                                          totalImpurityReduction(root),
                                          oldSize,
                                          newSize));
        }
        return forSplitting;
    }

    private void checkFitted()
    {
        if (!fitted)
        {
            throw new IllegalStateException("Tree must be fitted first");
        }
    }

    private void ensureFitted()
    {
        if (!fitted)
        {
            fit();
        }
    }

    /**
     * Find the best partition of the data.
     * @param node to find best partition for
     * @return new partition containing data split at node
     */
    private NodePartition findBestPartition(TreeNode<NodeContent> node)
    {
        NodePartition best = null;
        for (final DataColumn p : predictors)
        {
            // Eliminate the column we used last time round, unless we have a suggestion to use for it!
            if (isCandidatePredictor(p, node))
            {
                // Only a candidate that compares strictly greater replaces the best, so on a full
                // tie the earlier predictor in iteration order is kept.
                NodePartition candidate = makePartition(node, p);
                if (candidate == null)
                {
                    continue;
                }

                // Compare the best so far with the current measure
                // getting zero means the two partitions are equally valuable.
                if ((best == null) || best.compareTo(candidate) < 0)
                {
                    // New best!
                    best = candidate;
                }
                else
                {
                    // Worse score, so can let memory from the lists go.
                    candidate.releaseListsToPool(pool);
                }
            }
        }
        return best;
    }

    /**
     * Find the leaf node corresponding to a set of test data.
     * @param node to start the search for the leaf
     * @param rowData values of predictors for data row to find leaf for.
     * @return If it cannot descend to a leaf then return the deepest point it could go
     */
    private TreeNode<NodeContent> findLeaf(TreeNode<NodeContent> node, Function<String, Object> rowData)
    {
        // Terminate if we've chosen a leaf
        if (node.isLeaf())
        {
            // Descent goes to the first child whose value set holds this row's value for the
            // child's split column.
            return node;
        }
        for (TreeNode<NodeContent> c : node.children())
        {
            // Find the child node where the row data falls within it
            Object val = rowData.apply(c.content().splitBy().getId());
            if (c.content().containsValue(val))
            {
                return findLeaf(c, rowData);
            }
        }
        // Failed to find a leaf, or even an internal node at least one valued in the children
        return node;
    }

    private boolean isCandidatePredictor(DataColumn p, TreeNode<NodeContent> node)
    {
        // At the root with a first split, only that column is tried. Elsewhere, every predictor is
        // tried except the one, compared by reference, that produced this node.
        return (node.equals(root) && firstSplit != null) ? (p == firstSplit) : p != splitField(node);
    }

    private boolean isPruneCandidate(TreeNode<NodeContent> node)
    {
        // Only nodes whose children are all leaves qualify, so pruning always removes the bottom
        // level of one branch.
        if (node.isLeaf())
        {
            return false;
        }
        // All the children are leaves then this node can be pruned
        for (TreeNode<NodeContent> child : node.children())
        {
            if (!child.isLeaf())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Splitting only makes sense if there's enough data left, and all the data points
     * do not have the same value of the target.
     * @param n the node being considered for splitting
     * @return whether this node is a good candidate for splitting
     */
    private boolean isSplitCandidate(TreeNode<NodeContent> n)
    {
        // A node needs at least twice the minimum size so each part could meet it. For example, a
        // minNodeSize of 10 requires 20 rows. Gain is this node's impurity minus that of its
        // parts, so a node with less impurity than the threshold is skipped.
        return ((n.content().rowCount() >= (minNodeSize * 2)) && (n.content()
                .totalImpurity() >= minimumInformationGain));
    }

    /**
     * Prune the tree until it has no more than the maximum number of nodes, each time
     * removing the children of the prunable node with the least impurity reduction.
     */
    private void pruneTree()
    {
        int count = root.descendants().size();
        // Each pass removes the children of the prunable node whose children reduce its impurity
        // the least.
        while (count > maxTreeSize)
        {
            TreeNode<NodeContent> forPruning = root.descendants().stream()
                    .filter(this::isPruneCandidate)
                    .min(Comparator.comparing(DecisionTree::totalImpurityReduction))
                    .orElseThrow(NoSuchElementException::new);
            // The count is adjusted by the removed children instead of recounting the tree.
            int removed = forPruning.children().length;
            count -= removed;
            // Remove the children
            forPruning.setChildren(null);
        }
    }

    private <T> Stream<T> streamOf(Collection<T> nodes)
    {
        // Parallel streams are used only when the context enables them; the default is sequential.
        return context.getBoolean(DecisionTreeContext.USE_PARALLEL_PROCESSING, false)? nodes.parallelStream() : nodes.stream();
    }
}
