package com.ibm.bi.predict.explore.nlt.math;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Find the range of values for a field, and identify the conditions under which that result
 * was achieved. Rows can be fed one at a time through preUpdate, update and postUpdate.
 */
public class RangeFinder {

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(RangeFinder.class);

    final MetaData meta;
    final int valIndex;
    final List<Integer> explanatoryIndexes;

    double min;
    double max;
    Optional<Double> minValue = Optional.empty();
    Optional<Double> maxValue = Optional.empty();
    List<String> minCategories = new ArrayList<>();
    List<String> maxCategories = new ArrayList<>();

    public RangeFinder(MetaData meta, int valIndex, List<Integer> explanatoryIndexes) {
        this.meta = meta;
        this.valIndex = valIndex;
        this.explanatoryIndexes = explanatoryIndexes;
        // Calling preUpdate here means a new finder can take update calls right away.
        preUpdate();
    }

    /**
     * This must run before each new pass. The infinite bounds make the first non-NaN value both
     * min and max.
     */
    public void preUpdate() {
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
        minValue = Optional.empty();
        maxValue = Optional.empty();
        minCategories = new ArrayList<>();
        maxCategories = new ArrayList<>();
    }

    public void update(DataRow row) {
        double v = row.getValue(valIndex);
        // Comparisons are strict, so ties keep the categories of the earliest row. NaN compares
        // false both ways, so NaN rows never change the range.
        if (v < min) {
            min = v;
            minCategories = getCategoryValues(row, explanatoryIndexes, meta);
        }
        if (v > max) {
            max = v;
            maxCategories = getCategoryValues(row, explanatoryIndexes, meta);
        }
    }

    public void postUpdate() {
        // With no rows, or only NaN rows, the bounds stay infinite and the values stay empty,
        // while the category lists stay empty.
        if (min < Double.POSITIVE_INFINITY) {
            minValue = Optional.of(min);
        }
        if (max > Double.NEGATIVE_INFINITY) {
            maxValue = Optional.of(max);
        }
    }

    /**
     * The values are filled only by postUpdate. Before that they are empty even after updates.
     */
    public Range getRange() {
        return new Range(minValue, minCategories, maxValue, maxCategories);
    }

    /**
     * Find the range and categories with the range
     *
     * @param provider
     * @param valIndex
     * @param explanatoryIndexes
     * @param meta
     */
    public static Range findRange(DataAccessProvider provider, int valIndex, List<Integer> explanatoryIndexes,
                                  MetaData meta) {
        RangeFinder finder = new RangeFinder(meta, valIndex, explanatoryIndexes);
        finder.preUpdate();
        // visit the data iterator...
        DataIterator it = provider.getDataIterator();
        while (it.hasNext()) {
            finder.update(it.next());
        }

        finder.postUpdate();
        return finder.getRange();
    }

    private List<String> getCategoryValues(DataRow row, List<Integer> explanatoryIndexes, MetaData meta) {
        return explanatoryIndexes.stream()
                       .map(v -> getCategoryLabel(v, (int) row.getValue(v), meta))
                       .collect(Collectors.toList());
    }

    private String getCategoryLabel(int fieldIndex, int value, MetaData meta) {
        try {
            return meta.getFieldCategoryLabel(fieldIndex, value);
        } catch (Exception e) {
            // some meta data providers do not support this method, so build a label from the field's display label
            // and the value instead
            LOGGER.debug("Some metadata providers to not support getFieldCategoryLabel, so build one.");
            // This fallback runs for any exception. For example, a display label "Region" and code
            // 3 give "Region_3".
            return meta.getFieldDisplayLabel(fieldIndex) + "_" + value;
        }
    }
}
