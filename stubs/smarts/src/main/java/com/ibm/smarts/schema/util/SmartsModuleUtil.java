/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema.util;

import com.ibm.smarts.schema.ColumnInfo;
import com.ibm.smarts.schema.DatasetInfo;

import java.util.ArrayList;
import java.util.List;

public final class SmartsModuleUtil {
    private SmartsModuleUtil() {
    }

    /** The dataset's columns and, after each, the columns nested under it, depth first. */
    public static List<ColumnInfo> getFlattenedColumns(DatasetInfo dataset) {
        List<ColumnInfo> flattened = new ArrayList<>();
        addColumns(dataset.getColumns(), flattened);
        return flattened;
    }

    private static void addColumns(List<ColumnInfo> columns, List<ColumnInfo> flattened) {
        if (columns == null) {
            return;
        }
        for (ColumnInfo column : columns) {
            flattened.add(column);
            if (column != null) {
                addColumns(column.getColumns(), flattened);
            }
        }
    }
}
