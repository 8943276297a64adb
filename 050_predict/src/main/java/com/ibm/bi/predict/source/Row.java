/*
 * Abstract row read by column position; the final valueOf and categoryOf resolve a
 * ColumnIdentifier to its index and delegate.
 */
package com.ibm.bi.predict.source;

public abstract class Row
{
    public abstract double valueAt(int col);

    public abstract Category categoryAt(int col);

    public final double valueOf(ColumnIdentifier column)
    {
        return valueAt(column.index());
    }

    public final Category categoryOf(ColumnIdentifier column)
    {
        return categoryAt(column.index());
    }
}
