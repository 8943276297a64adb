/*
 * Holds one node's rows and summary statistics, along with the parent's splitting column and the
 * set of that column's values routed to this node. Lookup descends by testing containsValue, and
 * sibling parts are combined with mergeContent.
 */
package com.ibm.bi.predict.algorithms.tree;

import com.ibm.bi.predict.algorithms.tree.summary.SummaryStats;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.fastpattern.util.IntList;
import com.ibm.bi.predict.fastpattern.util.IntListPool;

import java.util.Set;
import java.util.TreeSet;

/**
 * Contents of a node in the tree.
 */
public class NodeContent
{
    /** The rows of the data in this node. */
    private final IntList rows;

    /** Does this node represent where the values are missing. */
    private final boolean forMissing;

    /** The statistics.  */
    private final SummaryStats stats;

    /** Represents which values for the column contained in the rows. */
    private final Set<Double> splitValues;

    /** The field in the parent to split the content. */
    private DataColumn splitField;

    protected NodeContent(IntList rows, SummaryStats stats, DataColumn splitField, Set<Double> splitValues, boolean forMissing)
    {
        this.rows = rows;
        this.forMissing = forMissing;
        this.splitField = splitField;
        this.stats = stats;
        this.splitValues = splitValues;
    }

    public boolean containsValue(Object val)
    {
        // Matching uses equals on the set's Double values, so a row value must be a boxed Double:
        // an Integer 3 does not match 3.0.
        return splitValues.contains(val);
    }

    public boolean forMissingValues()
    {
        return forMissing;
    }

    /**
     * Both sides must share the same splitting column object. Values are unioned into a sorted
     * set, and rows are copied into a pooled list sized for both, with this node's rows first. For
     * example, {1.0} with 4 rows and {3.0, 2.0} with 6 rows give {1.0, 2.0, 3.0} and 10 rows.
     */
    public NodeContent mergeContent(NodeContent b, IntListPool p)
    {
        if (splitField != b.splitField)
        {
            throw new IllegalStateException("Cannot merge content with two different splitting columns");
        }
        TreeSet<Double> mergedSplitValues = new TreeSet<>(splitValues);
        mergedSplitValues.addAll(b.splitValues);

        IntList combRows = p.get(this.rows.len() + b.rows()
                .len()).addAll(this.rows).addAll(b.rows);
        // The merged node is never marked as holding missing values, even when either input was.
        return new NodeContent(combRows, this.stats.merge(b.stats), splitField, mergedSplitValues, false);
    }

    public int rowCount()
    {
        return stats.n();
    }

    public IntList rows()
    {
        return rows;
    }

    public DataColumn splitBy()
    {
        return splitField;
    }

    public Set<Double> splitValues()
    {
        return splitValues;
    }

    public SummaryStats stats()
    {
        return stats;
    }

    @Override
    public String toString()
    {
        return String.format("[v=%1.5f, #rows=%d]", stats.expectedValue(), rowCount());
    }

    public double totalImpurity()
    {
        return stats.totalImpurity();
    }

    public double expectedValue()
    {
        return stats.expectedValue();
    }
}
