/*
 * Creates tree nodes: a root over all rows, the child parts of a node grouped by one column's
 * values, and merged nodes. splitByColumnValues groups the node's rows into pooled IntLists keyed
 * by value, and makeSplits wraps each group with target summary statistics. Parts are ordered by
 * value for a non-categorical splitter, and by expected target value for a categorical splitter
 * with a non-categorical target.
 */
package com.ibm.bi.predict.algorithms.tree;

import com.ibm.bi.predict.algorithms.tree.summary.SummaryStats;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.util.IntList;
import com.ibm.bi.predict.fastpattern.util.IntListPool;
import com.ibm.bi.predict.graph.TreeNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds tree nodes
 *
 */
class TreeNodeBuilder {
    /**
     * Builds one child per key, in key order, named after its key, with that key as its only value
     * and node as parent.
     */
    private static TreeNode<NodeContent>[] makeSplits(TreeNode<NodeContent> node, Double[] keys, Map<Double, IntList> map, DataColumn splitter) {
        boolean hasMissingValues = splitter.getStatus().contains(DataColumn.Status.ADDED_MISSING);
        int lastCategory = splitter.getCategoryCount() - 1;
        DataColumn target = node.content().stats().target();
        TreeNode<NodeContent>[] partition = new TreeNode[keys.length];
        for (int i=0; i < partition.length; ++i) {
            Double key = keys[i];
            // When a missing category was added, the last category index marks the missing-value
            // rows.
            boolean missingValueRowsLocal = hasMissingValues && key == lastCategory;
            IntList rows = map.get(key);
            SummaryStats stats = SummaryStats.of(target, rows);
            NodeContent content = new NodeContent(rows, stats, splitter, Collections.singleton(key), missingValueRowsLocal);
            partition[i] = new TreeNode<>(key.toString(), content, node);
        }
        return partition;
    }

    static TreeNode<NodeContent>[] splitByColumnValues(TreeNode<NodeContent> node, DataColumn splitter, IntListPool pool) {
        IntList rows = node.content().rows();
        // Buffer size is an even share plus slack; for example, 100 rows over 5 categories gives
        // 24.
        int sizeGuess = rows.len() / splitter.getCategoryCount() + 4;
        Map<Double, IntList> map = new HashMap<>(splitter.getCategoryCount());
        rows.forEach(row -> map.computeIfAbsent(splitter.getValue(row), r -> pool.get(sizeGuess)).add(row));
        int splitCount = map.size();
        // A column with a single value among these rows cannot split the node.
        if (splitCount == 1) {
            return null;
        }
        Double[] keys = map.keySet().toArray(new Double[splitCount]);
        // Non-categorical keys are sorted ascending so that the parts follow value order.
        if (splitter.getType() != FieldType.CATEGORICAL) {
            Arrays.sort(keys);
            return makeSplits(node, keys, map, splitter);
        }
        TreeNode<NodeContent>[] partition = makeSplits(node, keys, map, splitter);
        // A categorical target leaves the parts in hash map order; any other target orders them by
        // expected value.
        if (node.content().stats().target().getType() != FieldType.CATEGORICAL) {
            Arrays.sort(partition, Comparator.comparingDouble((TreeNode<NodeContent> node1) -> node1.content().expectedValue()));
        }
        return partition;
    }

    /**
     * The root has an empty name and no split column, values or parent.
     */
    static TreeNode<NodeContent> makeRoot(DataColumn target, IntList rows) {
        SummaryStats stats = SummaryStats.of(target, rows);
        NodeContent content = new NodeContent(rows, stats, null, null, false);
        return new TreeNode<>("", content, null);
    }

    /**
     * The merged node takes a's parent and content merged through the pool.
     */
    static TreeNode<NodeContent> mergeNodes(TreeNode<NodeContent> a, TreeNode<NodeContent> b, IntListPool pool) {
        NodeContent mergedContent = a.content().mergeContent(b.content(), pool);
        return new TreeNode<>("", mergedContent, a.parent());
    }
}
