/*
 * Checks category merging and value storage. Merged categories must keep each row's label or give
 * it the OTHER category, and values stored in a DataArray must read back exactly.
 */
package com.ibm.bi.predict.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bi.predict.data.store.DataArray;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Column data as data preparation stores and merges it.
 */
class DataPreparationTest {

    @Test
    void mergedCategoriesKeepTheLabelOfEachRow() {
        // B and D are kept; D is the more frequent, B the lower value.
        List<Category> labels = Arrays.asList(Category.forString("A"), Category.forString("B"), Category.forString("C"),
                Category.forString("D"), Category.forString("E"));
        double[] data = {0, 1, 1, 1, 1, 2, 3, 3, 3, 3, 3, 4};
        DataColumn column = new DataColumn(new DataColumn.ColumnMeta("f", "f", FieldType.CATEGORICAL, AggregationType.NONE),
                new ArrayList<>(labels), data);
        DataColumn merged = new CategoriesMerger(3, 0, 1).mergeCategories(column);
        for (int i = 0; i < data.length; i++) {
            // Rows of B (1) and D (3) keep their label; rows of A, C and E must map to
            // Category.OTHER.
            Category expected = data[i] == 1 || data[i] == 3 ? labels.get((int) data[i]) : Category.OTHER;
            assertEquals(expected, merged.getCategories().get((int) merged.getValue(i)), "row " + i);
        }
    }

    @Test
    void storedValuesAreReadBackUnchanged() {
        // 16,777,217 is 2^24 + 1, which a float rounds to 16,777,216, and 0.1 also changes as a
        // float, so these assertions fail if the values are narrowed to float.
        DataArray array = DataArray.of(new double[] {0.1, 16_777_217, 3});
        assertEquals(0.1, array.value(0));
        assertEquals(16_777_217, array.value(1));
    }
}
