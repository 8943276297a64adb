package com.ibm.bi.predict.source.builder.csv;

import com.ibm.bi.predict.data.store.DataArray;
import com.ibm.bi.predict.source.Category;
import com.ibm.bi.predict.source.Row;

import java.util.List;

/** Intentionally package private */
class IndexedRow extends Row
{
    /**
     * Per-column data shared by every row of one source, so each row holds only its own index.
     */
    static class Common
    {
        final DataArray[] columns;
        final List<Category>[] categories;

        public Common(final DataArray[] columns, final List<Category>[] categories)
        {
            this.columns = columns;
            this.categories = categories;
        }
    }

    private final int rowIndex;
    private final Common common;

    IndexedRow(final int rowIndex, final Common common)
    {
        this.rowIndex = rowIndex;
        this.common = common;
    }

    @Override
    public double valueAt(final int index)
    {
        return common.columns[index].value(rowIndex);
    }

    @Override
    public Category categoryAt(final int index)
    {
        final List<Category> list = common.categories[index];
        // A non-null list marks a categorical column, whose stored double is the category's
        // position in that list; NaN marks a cell with no category.
        return list == null || Double.isNaN(valueAt(index)) ? null : list.get((int) valueAt(index));
    }

    @Override
    public String toString()
    {
        return "IndexedRow{" + rowIndex + "}";
    }
}
