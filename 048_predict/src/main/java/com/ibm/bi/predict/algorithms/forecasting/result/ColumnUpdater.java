/*
 * Extends the time dimension's category columns with the time labels found on forecast values, so
 * that forecast periods get their own rows. update walks the series results in hierarchical order
 * and records each unseen label, or each unseen combination of labels when time spans several
 * columns, in the shared UpdaterContainers. updateTimeDimension then rebuilds every column: the
 * original row indices come first, then the new ones, and new categories are appended after the
 * existing ones. After that it recomputes the invalid row indices. update is the entry point, and
 * all the other instance methods write into the containers it reads.
 */
package com.ibm.bi.predict.algorithms.forecasting.result;

import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Look through the full list of SeriesResults and update time dimension.
 */
public class ColumnUpdater {

    private final TimeDimension timeDimension;

    private final ForecastingResult forecastingResult;

    private final UpdaterContainers updateContainers;

    /**
     * Initialize the ColumnUpdater.
     *
     * @param forecastingResult result whose time dimension is updated
     */
    public ColumnUpdater(ForecastingResult forecastingResult) {
        // The time dimension comes from the result content, and the containers are built from it,
        // so both describe the same columns.
        timeDimension = forecastingResult.getContent().getTimeDimension();
        this.forecastingResult = forecastingResult;
        updateContainers = new UpdaterContainers(timeDimension);
    }

    /**
     * Iterate through the SeriesResults and update the individual columns.
     *
     * @return the updated time dimension
     */
    public TimeDimension update() {
        final int numComponents = updateContainers.getNumComponents();
        // A copy of the parent column's categories, so that combined labels added during the walk
        // never change the column's own list.
        final Set<Category> categorySet = new HashSet<>(updateContainers.getParentColumn().getCategories());

        for (SeriesResult result : forecastingResult.getContent().getOrderedSeriesResults()) {
            final ModelValue[] forecastedValues = result.getForecastValues();
            Arrays.stream(forecastedValues).forEach(fv -> {
                // With one time component, labels are tracked per column. With more, they are
                // tracked as "a|b" combinations, and each unseen combination adds a row to every
                // column.
                if (numComponents == 1) {
                    addNewValuesSingleColumn(updateContainers.getNewCategoriesPerColumn().get(0),
                                             updateContainers.getNewCategoryIndicesPerColumn().get(0),
                                             updateContainers.getCategoryMapsPerColumn().get(0),
                                             fv);
                } else {
                    addNewValuesNestedColumns(categorySet,
                                              updateContainers.getNewCategoryIndicesPerColumn(),
                                              updateContainers.getNewCategoriesPerColumn(),
                                              updateContainers.getCategoryMapsPerColumn(),
                                              fv);
                }
            });

        }
        updateTimeDimension();
        return timeDimension;
    }

    private String getCategoryStringForIndex(final ModelValue fv, final int i) {
        // Returns the i-th time component label of a forecast value, which is its entry for column
        // i.
        return fv.getTime().getValues()[i];
    }

    /**
     * Updates the time dimension.
     */
    private void updateTimeDimension() {
        setNewColumns(updateContainers.getNumComponents(),
                      updateContainers.getNewCategoryIndicesPerColumn(),
                      updateContainers.getNewCategoriesPerColumn(),
                      updateContainers.getOriginalCategoryIndicesPerColumn());
        // Invalid categories are turned into indices using positions from the parent column's
        // categories, then they replace the time dimension's invalid row set.
        final Set<Integer> newInvalid = createNewInvalidIndices(mapColumnCategories(updateContainers.getParentColumn()));
        timeDimension.setInvalidRowIndices(newInvalid);
    }

    private void addNewValuesSingleColumn(final Set<Category> newCategories,
                                          final List<Integer> newCategoryIndices,
                                          final Map<String, Integer> categoryMap,
                                          final ModelValue fv) {
        final String newLabel = getCategoryStringForIndex(fv, 0);
        // In the single-column case, a label that is already known adds no row. Only the first
        // sighting of a label appends an index.
        if (!categoryMap.keySet().contains(newLabel)) {
            handleNewLabel(newCategoryIndices,
                           newCategories,
                           categoryMap,
                           newLabel);
        }
    }

    private void handleNewLabel(final List<Integer> newCategoryIndices,
                                final Set<Category> newCategories,
                                final Map<String, Integer> categoryMap,
                                final String categoryLabel) {
        // The new index equals the current map size, so new labels continue numbering after
        // existing ones. For example, a map holding 5 labels gives the next new label index 5.
        final int newIndex = categoryMap.size();
        categoryMap.put(categoryLabel, newIndex);
        newCategoryIndices.add(newIndex);
        newCategories.add(Category.forString(categoryLabel));
    }

    private void setNewColumns(final int numComponents,
                               final List<List<Integer>> newCategoryIndicesPerColumn,
                               final List<Set<Category>> newCategoriesPerColumn,
                               final List<List<Integer>> originalDataPerColumn) {
        IntStream.range(0, numComponents)
                 .forEach(i -> {
                     // Each column i is rebuilt from its own original indices, new indices and new
                     // categories. The lists in the containers are therefore read by position.
                     final DataColumn newColumn = createNewDataColumn(timeDimension.getDataColumn(i),
                                                                      originalDataPerColumn.get(i),
                                                                      newCategoryIndicesPerColumn.get(i),
                                                                      new ArrayList<>(newCategoriesPerColumn.get(i)));
                     timeDimension.setDataColumn(i, newColumn);
                 });
    }

    private DataColumn createNewDataColumn(final DataColumn column,
                                           final List<Integer> originalData,
                                           final List<Integer> newData,
                                           final List<Category> newCategories) {
        final double[] newDataArray = createNewDataArray(originalData, newData);
        final List<Category> newCategoryList = createNewCategoryList(column.getCategories(), newCategories);
        return column.copyWithNewDataAndCategories(newDataArray, newCategoryList);
    }

    private double[] createNewDataArray(final List<Integer> originalData,
                                        final List<Integer> newData) {
        // Row values are category indices stored as doubles, with original rows first. For
        // example, original [0, 1, 2] and new [3] give [0, 1, 2, 3].
        final double[] newDataArray = new double[originalData.size() + newData.size()];
        IntStream.range(0, originalData.size())
                 .forEach(i -> newDataArray[i] = originalData.get(i));
        IntStream.range(0, newData.size())
                 .forEach(i -> newDataArray[i + originalData.size()] = newData.get(i));

        return newDataArray;
    }

    private Set<Integer> createNewInvalidIndices(final Map<String, Integer> categoryToIndex) {
        final Set<Integer> newInvalid = new HashSet<>();
        final Set<Category> invalidCategories = timeDimension.getInvalidCategories();
        for (Category cat : invalidCategories) {
            // Invalid categories are matched by their string form, which is the same key that
            // mapColumnCategories uses.
            newInvalid.add(categoryToIndex.get(cat.toString()));
        }
        return newInvalid;
    }

    private List<Category> createNewCategoryList(final List<Category> originalCategories,
                                                 final List<Category> newCategories) {
        final List<Category> newCategoryList = new ArrayList<>();
        // Existing categories keep their positions, and new ones follow, so stored indices into
        // the original list stay valid.
        newCategoryList.addAll(originalCategories);
        newCategoryList.addAll(newCategories);
        return newCategoryList;
    }

    private void addNewValuesNestedColumns(final Set<Category> categorySet,
                                           final List<List<Integer>> newCategoryIndicesPerColumn,
                                           final List<Set<Category>> newCategoriesPerColumn,
                                           final List<Map<String, Integer>> categoryMapsPerColumn,
                                           final ModelValue fv) {
        final String[] timeValues = fv.getTime().getValues();
        // Components are joined with "|" to form one key, which is compared with the parent
        // column's combined categories.
        final String combinedLabel = String.join("|", timeValues);
        final Category combinedCategory = Category.forString(combinedLabel);
        // A combination already present, whether from the parent column or seen earlier in this
        // walk, is skipped. This stops duplicate rows when several series share forecast periods.
        if (!categorySet.contains(combinedCategory)) {
            for (int i = 0; i < timeValues.length; i++) {
                final String categoryLabel = timeValues[i];
                final Map<String, Integer> categoryMap = categoryMapsPerColumn.get(i);
                if (!categoryMap.containsKey(categoryLabel)) {
                    handleNewLabel(newCategoryIndicesPerColumn.get(i),
                                   newCategoriesPerColumn.get(i),
                                   categoryMapsPerColumn.get(i),
                                   categoryLabel);
                } else {
                    // A known component label still appends its existing index, so every column
                    // gains exactly one row for each new combination.
                    newCategoryIndicesPerColumn.get(i)
                                               .add(categoryMap.get(categoryLabel));
                }
            }
            // Recording the combination here means later forecast values with the same labels take
            // the early return.
            categorySet.add(combinedCategory);
        }
    }

    public static void addDataForValidCategory(final List<Map<String, Integer>> categoryMapsPerColumn,
                                               final List<List<Integer>> originalCategoryIndicesPerColumn,
                                               final Category category) {
        // The pipe is escaped because split takes a regular expression. For example, "A|B" becomes
        // column 0 label "A" and column 1 label "B".
        final String[] labelComponents = category.toString()
                                                 .split("\\|");
        for (int i = 0; i < labelComponents.length; i++) {
            if (!categoryMapsPerColumn.get(i).containsKey(labelComponents[i])) {
                // Every component of a combined category must already be a known label in its
                // column. Otherwise the parent column does not match the time columns, and the
                // method stops with a parameters exception.
                throw new ForecastingParametersException("Unexpected values in parent column", ForecastingParametersExceptionKey.DATA_VALUE);
            }
            // Appends the component's existing index to that column's original row list, so each
            // column gains one row per category.
            originalCategoryIndicesPerColumn.get(i)
                                            .add(categoryMapsPerColumn.get(i).get(labelComponents[i]));
        }
    }

    public static Map<String, Integer> mapColumnCategories(final DataColumn column) {
        final Map<String, Integer> categoryToIndex = new HashMap<>();
        for (int i = 0; i < column.getCategoryCount(); i++) {
            // Maps each category's string form to its position. If two categories share a string
            // form, the later position wins.
            categoryToIndex.put(column.getCategory(i).toString(), i);
        }
        return categoryToIndex;
    }
}
