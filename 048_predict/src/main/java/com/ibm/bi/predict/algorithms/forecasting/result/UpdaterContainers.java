/*
 * Prepares per-component working state for updating a time dimension's categories: the
 * consolidated parent column, the component count, and four parallel lists indexed by component
 * column. Each component gets a category map from ColumnUpdater.mapColumnCategories, an empty
 * insertion-ordered set and index list for new categories, and a list of original category
 * indices. The constructor builds the maps before the original-index lists, because those lists
 * are sized from the maps and filled by looking categories up in them. Getters return the lists
 * themselves, so callers change the shared state.
 */
package com.ibm.bi.predict.algorithms.forecasting.result;

import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

public class UpdaterContainers {
    
    /** Metadata */
    private int numComponents;
    private DataColumn parentColumn;
    
    /** Input histories containers */
    private List<List<Integer>> newCategoryIndicesPerColumn;
    private List<Set<Category>> newCategoriesPerColumn;
    private List<Map<String, Integer>> categoryMapsPerColumn;
    private List<List<Integer>> originalCategoryIndicesPerColumn;
    
    /** Constructor */
    UpdaterContainers(TimeDimension timeDimension) {
        parentColumn = timeDimension.consolidate();
        numComponents = timeDimension.getNumberOfComponents();
        newCategoryIndicesPerColumn = new ArrayList<List<Integer>>();
        newCategoriesPerColumn = new ArrayList<Set<Category>>();
        categoryMapsPerColumn = new ArrayList<Map<String, Integer>>();
        originalCategoryIndicesPerColumn = new ArrayList<List<Integer>>();
        initializeContainers(timeDimension);
        setOriginalIndicesPerColumn(timeDimension);
    }
    
    /** Getters */
    int getNumComponents() {
        return numComponents;
    }
    DataColumn getParentColumn() {
        return parentColumn;
    }
    List<List<Integer>> getNewCategoryIndicesPerColumn() {
        return newCategoryIndicesPerColumn;
    }
    List<Set<Category>> getNewCategoriesPerColumn() {
        return newCategoriesPerColumn;
    }
    List<Map<String, Integer>> getCategoryMapsPerColumn() {
        return categoryMapsPerColumn;
    }
    List<List<Integer>> getOriginalCategoryIndicesPerColumn() {
        return originalCategoryIndicesPerColumn;
    }
    
    /** 
     * Create and initialize containers.
     */
    private void initializeContainers(TimeDimension timeDimension) {
        IntStream.range(0, numComponents).forEach(column -> {
            
            // Initialize category map
            DataColumn dataColumn = timeDimension.getDataColumn(column);
            Map<String, Integer> categoryMap = ColumnUpdater.mapColumnCategories(dataColumn);
            categoryMapsPerColumn.add(categoryMap);
            
            // Initialize container for new categories
            newCategoriesPerColumn.add(new LinkedHashSet<Category>());
            // Added in the same step as the map and the set, so position i in every list refers to
            // component column i.
            newCategoryIndicesPerColumn.add(new ArrayList<Integer>());
            
        });
    }
    
    /** 
     * Set original indices of categories per column.
     */
    private void setOriginalIndicesPerColumn(TimeDimension timeDimension) {
        
        // Create one container per column
        IntStream.range(0, categoryMapsPerColumn.size()).forEach(each -> originalCategoryIndicesPerColumn.add(new ArrayList<Integer>()));
        
        Set<Category> invalidCategories = timeDimension.getInvalidCategories();
        this.parentColumn.getCategories().forEach(category -> {
            // Categories that the time dimension marks invalid are skipped and get no original
            // indices. Every other parent category is passed to
            // ColumnUpdater.addDataForValidCategory together with the maps and the index lists.
            if (!invalidCategories.contains(category)) {
                // try to find the category in this component 
                ColumnUpdater.addDataForValidCategory(categoryMapsPerColumn, originalCategoryIndicesPerColumn, category);
            }
        });
    }    
}
