package com.ibm.bi.predict.algorithms.tree;

import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.fastpattern.util.IntListPool;
import com.ibm.bi.predict.graph.TreeNode;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * A candidate split of a node into parts by the values of a column.
 */
class NodePartition implements Comparable<NodePartition>
{
    final DataColumn field;

    /** The nodes the combined node is split into. */
    final TreeNode<NodeContent>[] parts;

    /** Contains the combined content of the parts. */
    final TreeNode<NodeContent> combined;

    /** The reduction in impurity achieved by this partition. */
    final double informationGain;

    NodePartition(DataColumn field, TreeNode<NodeContent>[] parts, TreeNode<NodeContent> combined)
    {
        this.field = field;
        this.parts = parts;
        this.combined = combined;
        // Gain is computed once, so the parts must not change after construction.
        informationGain = calculateInformationGain(parts, combined);
    }

    /**
     * Compare two partitions based on the information gain after the partition.
     * If the gain is the same for the two partitions then compare their split values,
     * and finally the index of the field, so that the ordering is deterministic.
     *
     * @param o partition to compare to
     * @return whether this is higher or lower priority than o to be considered
     */
    @Override
    public int compareTo(NodePartition o)
    {
        if (this == o)
        {
            return 0;
        }
        int diff = Double.compare(informationGain, o.informationGain);
        if (diff != 0)
        {
            return diff;
        }
        Set<Double> vals = combined.content().splitValues();
        Set<Double> ovals = o.combined.content().splitValues();

        Integer diff1 = compareSplitValues(vals, ovals);
        if (diff1 != null)
        {
            return diff1;
        }
        // Both partitions agree in terms of impurity measure, and have the same split cuts
        // Preferentially split by the column with the lower index
        if (field.getIndex() < o.field.getIndex())
        {
            // A lower column index compares greater, and findBestPartition keeps the greater one,
            // so the lower index wins ties.
            return 1;
        }
        if (field.getIndex() > o.field.getIndex())
        {
            return -1;
        }
        return 0;
    }

    public void releaseListsToPool(IntListPool pool)
    {
        for (TreeNode<NodeContent> part : parts)
        {
            // After release, these parts' rows belong to the pool and the partition must not be
            // used.
            pool.releaseToPool(part.content().rows());
        }
    }

    /**
     * Compare two sets of split values.
     *
     * @param vals one set of values
     * @param ovals another set of values
     * @return difference when the sets differ in size or values, null when they are the same
     */
    private Integer compareSplitValues(Set<Double> vals, Set<Double> ovals)
    {
        // When both sets are null this returns 0, so compareTo returns 0 without reaching the
        // column-index tie-break.
        if (ovals == null)
        {
            return (vals == null)
                   ? 0 : -1;
        }
        // The preferred order is the one with more splits!
        int diff = Integer.compare(ovals.size(), vals.size());
        // The sizes are compared in reverse, so the partition with more values compares lower. For
        // example, 3 values against 2 gives Integer.compare(2, 3) = -1.
        if (diff != 0)
        {
            return diff;
        }
        // The sizes are equal here, so stepping both iterators together never overruns. The result
        // depends on iteration order, which is sorted for TreeSet.
        Iterator<Double> valIt = vals.iterator();
        Iterator<Double> oValIt = ovals.iterator();

        // Compare value of each split
        while (valIt.hasNext())
        {
            diff = Double.compare(valIt.next(), oValIt.next());
            if (diff != 0)
            {
                return diff;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality means compareTo returns 0, so equal partitions also share gain and split
        // values, which keeps hashCode consistent.
        if (o instanceof NodePartition && compareTo((NodePartition) o) == 0)
        {
            return true;
        }
        return false;

    }

    @Override
    public int hashCode()
    {
        return Objects.hash(combined.content().splitValues(), informationGain);
    }

    boolean sharesParts(NodePartition other)
    {
        for (TreeNode<NodeContent> a : parts)
        {
            for (TreeNode<NodeContent> b : other.parts)
            {
                // Parts are compared by identity, not by content.
                if (a == b)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static double calculateInformationGain(TreeNode<NodeContent>[] parts, TreeNode<NodeContent> combined)
    {
        double partsImpurity = 0.0;
        for (TreeNode<NodeContent> part : parts)
        {
            partsImpurity += part.content().totalImpurity();
        }
        // For example, a node impurity of 0.5 with parts of 0.1 and 0.15 gives a gain of 0.25.
        return combined.content().totalImpurity() - partsImpurity;
    }

    @Override
    public String toString()
    {
        return String.format("{%s, splits=%d, gain=%1.5f}", field.toString(), parts.length, informationGain);
    }
}
