/*
 * Reduces a node's partition by merging pairs of parts that are too small or whose merge yields
 * too little information gain. merge builds candidate pairs, applies the best one, rewrites the
 * part array in place, drops candidates that touch either merged part and adds new pairs with the
 * merged node, until no candidate is left. A part holding missing values is kept out of that loop,
 * and in neighbor-only mode it may then join one other part in a single final step. Row lists of
 * rejected candidates and of merged-away parts go back to the shared IntListPool.
 */
package com.ibm.bi.predict.algorithms.tree;

import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.util.IntListPool;
import com.ibm.bi.predict.graph.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merges parts of a node partition to prevent small nodes from occurring in
 * the tree.
 *
 */
class PartitionNodesMerger {
    /**
     * Free pairing of any two parts is allowed only when both this target and the split field are
     * categorical.
     */
    private final DataColumn target;
    /**
     * A pair is a candidate whenever either of its parts has fewer rows than this.
     */
    private final int minNodeSize;
    /**
     * A pair is also a candidate when the information gain of its merged partition is below this.
     */
    private final double minimumInformationGain;
    /**
     * Hands out row buffers for merged nodes and takes back the buffers of discarded or
     * merged-away nodes.
     */
    private final IntListPool pool;

    PartitionNodesMerger(DataColumn target, int minNodeSize, double minimumInformationGain, IntListPool pool) {
        this.target = target;
        this.minNodeSize = minNodeSize;
        this.minimumInformationGain = minimumInformationGain;
        this.pool = pool;
    }

    /**
     * Merges partitions with low information gain.
     * Will return null if all partitions have been merged together.
     * @param split a partition of a node
     * @return a new partition, or null if the split now has only one part
     */
    NodePartition merge(NodePartition split) {
        // Neighbor-only mode treats the parts as an ordered sequence and pairs only adjacent ones.
        boolean onlyMergeNeighbors = checkMergeNeighbors(split);

        // splits is split.parts itself, so merging rewrites the caller's array, and only the first
        // nSplits entries stay live.
        TreeNode<NodeContent>[] splits = split.parts;
        int nSplits = splits.length;
        List<NodePartition> candidates = makeMergeCandidates(split.field, splits, onlyMergeNeighbors);

        // Each round merges one pair and removes it from the candidates, so nSplits falls by one
        // per round and the loop ends.
        while (!candidates.isEmpty()) {
            nSplits = mergeBestCandidate(candidates, splits, nSplits, onlyMergeNeighbors);
        }

        // A trailing missing-values part was skipped above; here it may join at most one other
        // part.
        candidates = makeMissingMergeCandidates(split.field, splits, nSplits, onlyMergeNeighbors);
        if (!candidates.isEmpty()) {
            nSplits = mergeBestCandidate(candidates, splits, nSplits, onlyMergeNeighbors);
        }
        if (nSplits == 1) {
            return null;
        }
        // No merge happened, so the original partition is returned unchanged.
        if (nSplits == splits.length) {
            return split;
        }
        // Copies the live prefix into an array of the right size and keeps the original split's
        // combined node.
        TreeNode<NodeContent>[] splitArray = new TreeNode[nSplits];
        System.arraycopy(splits, 0, splitArray, 0, nSplits);
        return new NodePartition(split.field, splitArray, split.combined);
    }

    /**
     * Applies the best candidate, refreshes the candidates around the merged node and returns the
     * new part count. Example: parts [A,B,C,D] with best pair (B,C) become [A,BC,D], and 3 is
     * returned.
     */
    private int mergeBestCandidate(List<NodePartition> candidates, TreeNode<NodeContent>[] splits, int nSplits, boolean onlyMergeNeighbors) {
        int nSplitsNew = nSplits;
        NodePartition best = getBestCandidate(candidates);
        int mergedNodeIndex = updateSplitArray(splits, nSplitsNew, best); // destructively update array of nodes
        // Merge candidates are now invalid, so recalculate them
        TreeNode<NodeContent> mergedNode = best.combined;
        nSplitsNew--;
        // Pairs involving either merged part are stale, and this removes best itself too.
        candidates.removeIf(m -> m.sharesParts(best));
        DataColumn field = best.field;
        updateCandidate(onlyMergeNeighbors, splits, nSplitsNew, candidates, mergedNodeIndex, mergedNode, field);
        return nSplitsNew;
    }

    /**
     * Pairs the merged node with its neighbors, or with every other live part, always putting the
     * part at the earlier array position first, as updateSplitArray requires.
     */
    private void updateCandidate(boolean onlyMergeNeighbors, TreeNode<NodeContent>[] splits, int nSplits, List<NodePartition> candidates, int mergedNodeIndex, TreeNode<NodeContent> mergedNode, DataColumn field) {
        if (onlyMergeNeighbors) {
            if (mergedNodeIndex > 0) {
                addIfValid(field, candidates, splits[mergedNodeIndex-1], mergedNode);
            }
            if (mergedNodeIndex < nSplits-1) {
                boolean mergingWithLastNode = mergedNodeIndex == nSplits-2;
                boolean lastNodeIsForMissingValues = splits[nSplits-1].content().forMissingValues();
                // A trailing missing-values part is never paired here; it is handled only by
                // makeMissingMergeCandidates.
                if (!(mergingWithLastNode && lastNodeIsForMissingValues)) {
                    addIfValid(field, candidates, mergedNode, splits[mergedNodeIndex+1]);
                }
            }
        }
        else {
            for (int i=0; i < mergedNodeIndex; ++i) {
                addIfValid(field, candidates, splits[i], mergedNode);
            }
            for (int i=mergedNodeIndex+1; i < nSplits; ++i) {
                addIfValid(field, candidates, mergedNode, splits[i]);
            }
        }
    }

    /**
     * Picks the smallest candidate by NodePartition.compareTo; on ties the earliest in the list
     * wins, and an empty list gives null.
     */
    private static NodePartition getBestCandidate(List<NodePartition> candidates) {
        NodePartition newBest = null;
        for (NodePartition candidate : candidates) {
            if (newBest == null || candidate.compareTo(newBest) < 0) {
                newBest = candidate;
            }
        }
        return newBest;
    }

    private boolean checkMergeNeighbors(NodePartition split) {
        boolean onlyMergeNeighbors;
        // Only neighbouring nodes are merged, unless both the split field and the target are categorical;
        // in that case any two nodes may be merged.
        onlyMergeNeighbors = split.field.getType() != FieldType.CATEGORICAL || target.getType() != FieldType.CATEGORICAL;
        return onlyMergeNeighbors;
    }

    /**
     * Builds the initial pairs: adjacent parts in neighbor-only mode, otherwise every pair i<j.
     */
    List<NodePartition> makeMergeCandidates(DataColumn field, TreeNode<NodeContent>[] splits, boolean onlyMergeNeighbors) {
        List<NodePartition> result = new ArrayList<>();
        int n = splits.length;
        if (onlyMergeNeighbors) {
            // A trailing missing-values part is left out of the neighbor pairs.
            if (splits[n-1].content().forMissingValues()) {
                n--;
            }
            for (int i=0; i < n - 1; ++i) {
                addIfValid(field, result, splits[i], splits[i+1]);
            }
        }
        else {
            for (int i=0; i < n - 1; ++i) {
                for (int j=i+1; j < n; ++j) {
                    addIfValid(field, result, splits[i], splits[j]);
                }
            }
        }
        return result;
    }

    List<NodePartition> makeMissingMergeCandidates(DataColumn field, TreeNode<NodeContent>[] splits, int nSplits, boolean onlyMergeNeighbors) {
        // Candidates arise only in neighbor-only mode, with at least two parts and a trailing
        // missing-values part, which is paired with each other part.
        if (!onlyMergeNeighbors || nSplits < 2) {
            return Collections.emptyList();
        }
        if (!splits[nSplits - 1].content().forMissingValues()) {
            return Collections.emptyList();
        }
        List<NodePartition> result = new ArrayList<>();
        for (int i=0; i < nSplits - 1; ++i) {
            addIfValid(field, result, splits[i], splits[nSplits - 1]);
        }
        return result;
    }

    /**
     * The merged node is always built and holds a pooled row list, so a rejected merge must
     * release that list.
     */
    private void addIfValid(DataColumn field, List<NodePartition> candidates, TreeNode<NodeContent> a, TreeNode<NodeContent> b) {
        NodePartition merge = getMergedPartition(field, a, b);
        if (isMergeCandidate(a, b, merge)) {
            candidates.add(merge);
        }
        else {
            // Not a candidate: Recycle buffer
            pool.releaseToPool(merge.combined.content().rows());
        }
    }

    private boolean isMergeCandidate(TreeNode<NodeContent> a, TreeNode<NodeContent> b, NodePartition merge) {
        return (a.content().rowCount() < minNodeSize)
                || (b.content().rowCount() < minNodeSize)
                || (merge.informationGain < minimumInformationGain);
    }

    /**
     * Replaces parts[0] with the combined node and closes the gap left by parts[1], which must lie
     * after parts[0] within the first nSplits entries; returns the combined node's index. Example:
     * merging B and C in [A,B,C,D] gives [A,BC,D,D], where only the first three entries are live.
     */
    int updateSplitArray(TreeNode<NodeContent>[] nodes, int nSplits, NodePartition partition) {
        assert partition.parts.length == 2;
        TreeNode<NodeContent> a = partition.parts[0];
        TreeNode<NodeContent> b = partition.parts[1];
        int index = 0;
        while (nodes[index] != a) {
            assert nodes[index] != b;
            index++;

        }
        nodes[index] = partition.combined;

        int i = index+1;
        while (nodes[i] != b) {
            i++;
        }
        i++;
        while (i < nSplits) {
            nodes[i-1] = nodes[i];
            i++;
        }
        // Return the row lists of the merged parts to the pool
        pool.releaseToPool(a.content().rows());
        pool.releaseToPool(b.content().rows());
        return index;
    }

    private NodePartition getMergedPartition(DataColumn field, TreeNode<NodeContent> a, TreeNode<NodeContent> b) {
        return new NodePartition(field, new TreeNode[]{a, b}, mergeNodes(a, b));
    }

    TreeNode<NodeContent> mergeNodes(TreeNode<NodeContent> a, TreeNode<NodeContent> b) {
        return TreeNodeBuilder.mergeNodes(a, b, pool);
    }
}
