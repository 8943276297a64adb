package com.ibm.bi.predict.data;

import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.exceptions.InvalidDataException;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Converter class specifically designed for merging categorical values. <br>
 * "minFrequencyPercent" needs to be greater than 0.
 * <pre>
 * How does it work?
 *      The number of categories to keep is the number of categories whose frequency is at least
 *      minUnmergedCategoryFrequency (at least 1) plus one, but no more than maxCategoryCount.
 *      If there are more categories than that, the most frequent ones are kept and all the
 *      others are merged into a single "Other" category.
 * </pre>
 * After the conversion,
 *  column status are:
 *      DEGENERATE
 *      MERGED_CATEGORIES
 */
public class CategoriesMerger {

    private final int maxCategoryCount;
    private final double minFrequencyPercent;
    private final int minUnmergedCategoryFrequency;

    private static final Logger LOG = PredictLoggerFactory.getLogger(CategoriesMerger.class);

    /**
     * @param config The Predict Config.
     */
    public CategoriesMerger(Config config) {
        this(config.maxCategoriesToProcess(), config.minFrequencyPercent(), config.minUnmergedCategoryFrequency());
    }

    /**
     * @param maxCategoryCount the number of allowed categories
     * @param minFrequencyPercent the minimum frequency of any categories to be considered degenerate.
     *                            The total of all raw categories vs the merged categories
     * @param minUnmergedCategoryFrequency the minimum frequency of any raw category
     */
    public CategoriesMerger(int maxCategoryCount, double minFrequencyPercent, int minUnmergedCategoryFrequency) {
        this.maxCategoryCount = maxCategoryCount;
        this.minFrequencyPercent = minFrequencyPercent;
        this.minUnmergedCategoryFrequency = minUnmergedCategoryFrequency;
    }


    /**
     * If numerical category field is returned early. <br>
     * 1. If number of categories is less than or equal to MaxCategoryNumbers, then do nothing.<br>
     *     1.1 If the number of categories less than or equal to 1, then set it is degenerated.<br>
     * 2. If number of categories is greater than MaxCategoryNumbers, then merge the least frequent
     * categories.<br>
     *
     * In the example below, [0,1] are kept but all the other category values are merged. When the data is re-indexed
     * the category of "Other" will be given an id of 2 (because MaxCategoryNumbers = 3).
     * <pre>
     *     CA: MaxCategoryNumbers = 3
     *      Before Merge:
     *          0: 30
     *          1: 25
     *          2: 10
     *          3: 5
     *          4: 6
     *          5: 2
     *       After Merge:
     *          Other: 23
     * </pre>
     *
     * @param col the column to combine
     * @return a copy of the colData where it is merged columns and a newly created Categorical DataColumn.<br>
     *     Consider to remove the original colData and replaced with the returned one.
     */
    public DataColumn mergeCategories(DataColumn col) {
        // No need to continue for Numerical field that is typically with continuous value
        if (col.getType() == FieldType.NUMERICAL) {
            return col;
        }

        // required to generate the frequency Array
        Map<Double, Integer> categoryFrequencyMap = getFrequencyMap(col);
        // frequency Index
        int fIndex = Math.min(maxCategoryCount, minFrequencyIndex(categoryFrequencyMap.values()) +1);

        // Do nothing if the number of categories is not more than fIndex
        if (categoryFrequencyMap.size()<=fIndex) {
            // a field with fewer than two categories is degenerated
            if (categoryFrequencyMap.size() < 2) {
                col.addStatus(DataColumn.Status.DEGENERATE);
            }
            return col;
        }

        // Index 0 holds the categories to keep and index 1 the categories to merge. Since size >
        // fIndex, at least two categories are merged, so encodeColumnData does not throw.
        List<List<Double>> splittedCategories = getCategoriesToKeepAndMerge(categoryFrequencyMap, fIndex);
        List<Double> categoriesToMerge = splittedCategories.get(1);
        int sumNotMerged = calculateTotalKeepFrequency(categoryFrequencyMap, splittedCategories.get(0));

        String mergedCatStr = categoriesToMerge.toString();
        // The list is cut to 2000 characters plus " ..." for both the log and the summary.
        if (mergedCatStr.length()>2000){
            mergedCatStr = mergedCatStr.substring(0, 2000) + " ...";
        }

        LOG.debug("Those categories were merged into a single category for field {}: [{}]", col.getId(), mergedCatStr);

        // Statuses are added to col before newCol is built from col.getStatus(), so they carry
        // over.
        if (isDegenerate(categoryFrequencyMap, splittedCategories.get(0), col.rowCount(), col.getId())) {
            col.addStatus(DataColumn.Status.DEGENERATE);
        }

        col.addStatus(DataColumn.Status.MERGED_CATEGORIES);

        double[] goodIdArray = encodeColumnData(col, categoriesToMerge, categoryFrequencyMap.keySet());
        List<Category> mergedCategories = mergeCategories(col,splittedCategories.get(0), categoriesToMerge);
        DataColumn newCol = new DataColumn(col.getMeta(), mergedCategories, goodIdArray, col.getStatus(), col.getIndex());
        newCol.getSummaryData().setMergedCategories(mergedCatStr);
        // This is the fraction of rows that fall in the kept categories.
        newCol.getSummaryData().setNonMergedCategoryProportion((double) sumNotMerged / col.rowCount());
        return newCol;
    }

    // maintain the order (i.e, the index) of merged categories and kept categories
    private List<Category> mergeCategories(DataColumn col, List<Double> categoriesToKeep, List<Double> categoriesToMerge) {
        List<Category> mergedCategories = new ArrayList<>();
        List<Category> originalCategories = col.getCategories();
        List<Double> allCategories = new ArrayList<>();
        allCategories.addAll(categoriesToMerge);
        allCategories.addAll(categoriesToKeep);
        // The position of a value in this ascending list of all values is used as its position in
        // col.getCategories(). That list must be in ascending value order.
        Collections.sort(allCategories);
        // merge the categories that are not kept
        if (categoriesToKeep.size() > categoriesToMerge.size()) {
            // remove the categories to be merged
            List<Category> categoriesToRemove = new ArrayList<>();
            Category categoryToRemove;
            for (double cat : categoriesToMerge) {
                // Every category is collected before any is removed, so each index is read from
                // the unchanged list.
                int idx = allCategories.indexOf(cat);
                categoryToRemove = originalCategories.get(idx);
                categoriesToRemove.add(categoryToRemove);
            }
            for (Category category : categoriesToRemove) {
                originalCategories.remove(category);
            }
            mergedCategories = originalCategories;
        } else {
            // When fewer categories are kept than merged, the kept ones are gathered instead of
            // removing the rest.
            List<Double> sortedCategoriesToKeep = new ArrayList<>(categoriesToKeep);
            Collections.sort(sortedCategoriesToKeep);
            for (double cat : sortedCategoriesToKeep) {
                int idx = allCategories.indexOf(cat);
                Category category = originalCategories.get(idx);
                mergedCategories.add(category);
            }
        }
        // OTHER goes last. Its index equals the number of kept categories, which is the lastIdx
        // that modifyData gives to merged values.
        mergedCategories.add(Category.OTHER);
        return mergedCategories;
    }

    /**
     * @return Return the frequency map where the key is the value and the value is the instance count for the key in the Data Column
     */
    protected Map<Double, Integer> getFrequencyMap(DataColumn colData) {
        Map<Double, Integer> categoryFrequencyMap = new HashMap<>();
        for (int i=0; i<colData.rowCount(); i++){
            double d = colData.getValue(i);
            // Double keys compare with equals, so every NaN is counted under a single key.
            Integer value = categoryFrequencyMap.getOrDefault(d, 0);
            categoryFrequencyMap.put(d, 1 + value);
        }
        return categoryFrequencyMap;
    }

    /**
     * @return sort the got frequency map by decreasing value
     */
    protected Map<Double, Integer> sortMapByDecendingValue(Map<Double, Integer> map){
        // Ties in frequency are ordered by ascending key. LinkedHashMap keeps the sorted order.
        // Keys are unique, so the merge function is never invoked.
        return map.entrySet()
                .stream()
                .sorted(Map.Entry.<Double,Integer>comparingByValue(Collections.reverseOrder())
                        .thenComparing(Map.Entry.comparingByKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * @param categoryFrequencyMap - the map for frequency of each category
     *                             the value is the frequency of the category
     * @param maxCategories the number of categories to keep, including the merged one
     * @return two list, one for categories to be kept, another for categories to merge
     * Goal: returns the keep and merge categories depending on the given fIndex
     *      In both cases the maxCategories - 1 most frequent categories are kept and all the
     *      other categories are merged to one.
     *          i) <b>if the number of categories is more than twice maxCategories</b>, the categories to merge
     *             are all the categories left after removing the kept ones.
     *          ii) <b>otherwise</b> the categories to merge are taken from the queue in order of frequency.
     */
    protected List<List<Double>> getCategoriesToKeepAndMerge(Map<Double, Integer> categoryFrequencyMap, int maxCategories) {
        Set<Map.Entry<Double, Integer>> entrySet = categoryFrequencyMap.entrySet();

        // 1. put all entries into priority q, highest frequency first
        Queue<Tuple<Double, Integer>> q = new PriorityQueue<>(entrySet.size(), new CategoryValueComparable());
        // The comparator looks only at frequency, so equal frequencies come out of the queue in no
        // defined order.
        entrySet.forEach(e -> q.add(Tuple.of(e.getKey(), e.getValue())));

        // 2. put categories to keep and merge
        ArrayList<Double> allCategories = new ArrayList<>(categoryFrequencyMap.keySet());
        ArrayList<Double> categoriesToMerge = new ArrayList<>();
        ArrayList<Double> categoriesToKeep = new ArrayList<>();
        // For many categories only the kept ones are polled, and everything else is merged.
        if (categoryFrequencyMap.size()>2*maxCategories) {
            for (int i=0; i<maxCategories-1 ;i++){
                categoriesToKeep.add(q.poll()._1);
            }
            for (double i:categoriesToKeep ){
                // The double is boxed, so this calls remove(Object) and not remove(int index).
                allCategories.remove(i);
            }
            categoriesToMerge = allCategories;
        }
        else {
            for (int i=0; i<maxCategories-1 ;i++){
                categoriesToKeep.add(q.poll()._1);
            }
            for (int i=maxCategories-1; i<categoryFrequencyMap.size() ;i++){
                // The loop runs size-(maxCategories-1) times, which empties the queue.
                categoriesToMerge.add(q.poll()._1);
            }
        }

        List<List<Double>> result = new ArrayList<>();
        result.add(categoriesToKeep);
        result.add(categoriesToMerge);
        return result;
    }


    /**
     * This method re-indexes the existing categories of each value, giving all merged categories the last index
     *
     * @param colData original dataColumn
     * @param categoriesToBeMerged              categories to be merged
     * @param allCategories All the categories
     * @return the column values with reindexed category values
     * @throws com.ibm.bi.predict.exceptions.InvalidDataException if there are no categories to be merged
     */
    protected double[] encodeColumnData(DataColumn colData, List<Double> categoriesToBeMerged, Set<Double> allCategories) {
        if (categoriesToBeMerged == null || categoriesToBeMerged.isEmpty()) {
            throw new InvalidDataException("Invalid categories to be merged.");
        }

        // Fist, get all the categories that aren't being merged
        Set<Double> goodCategories = new TreeSet<>(allCategories);
        for (double toMerge:categoriesToBeMerged){
            goodCategories.remove(toMerge);
        }

        // then build a map the lets us find their index. e.g. [0,2,3] -> [ {0:0}, {2:1}, {3:2} ]
        Map<Double,Integer> goodCategoryMap = new HashMap<>();
        for (double cat:goodCategories){
            goodCategoryMap.put(cat,goodCategoryMap.size());
        }

        return modifyData(colData, goodCategoryMap);
    }

    /**
     * Return true if the field is degenerated with {@link #calculateTotalKeepFrequency(Map, List)} divided by <br>
     * rowCount less than "minFrequencyPercent" <br>
     * Or field only contains once category value <br>
     * return true or false
     */
    boolean isDegenerate(Map<Double, Integer> categoryFrequencyMap, List<Double> categoriesKeep, int rowCount, String fieldName){
        // Fewer than two distinct values is degenerate whatever the ratio.
        if (categoryFrequencyMap.size() < 2)
            return true;

        int sum = calculateTotalKeepFrequency(categoryFrequencyMap, categoriesKeep);
        // The ratio is a fraction from 0 to 1, and minFrequencyPercent is compared on that scale.
        // In the doc example, 55 kept rows out of 78 gives about 0.71.
        double ratio = (double) sum / rowCount;
        if (ratio < minFrequencyPercent) {
            String msg = "The field [" + fieldName + "] " + "is degenerate with " + "frequency ratio: " + String.format("%.2f",ratio);
            LOG.debug(msg);
        }
        return ratio < minFrequencyPercent;
    }

    // Go through the whole column data and reformat it to replace any category not in the map using the last index
    // e.g. with the map [0 -> 0, 1 -> 1, 2 -> 2]: 0 -> 0, 1 -> 1, 2 -> 2, 4 -> 3, 5 -> 3
    private static double[] modifyData(DataColumn colData, Map<Double,Integer> goodCategoryMap) {
        int lastIdx = goodCategoryMap.size();
        double[] goodIdArray = new double[colData.rowCount()];
        for (int i=0 ; i<goodIdArray.length ; i++) {
            Integer index = goodCategoryMap.get(colData.getValue(i));
            // Any value not in the map, which means every merged value, gets lastIdx, the index of
            // Other.
            if (index == null) goodIdArray[i] = lastIdx;
            else goodIdArray[i] = index;
        }

        return goodIdArray;
    }


    /**
     * @return total sum of frequency of those categories kept
     */
    private static int calculateTotalKeepFrequency(Map<Double, Integer> categoryFrequencyMap, List<Double> categoriesToKeep) {
        int sum =0;
        for(double cat: categoriesToKeep){
            // Kept values come from the map's own keys, so the lookup finds an entry.
            sum+= categoryFrequencyMap.get(cat);
        }
        return sum;
    }

    /**
     * Returns the number of categories whose frequency is at least minUnmergedCategoryFrequency.
     *
     * if no category reaches that frequency, then return 1.
     *
     * if there are {@link #maxCategoryCount} or more such categories,
     * then return maxCategoryCount.
     *
     * @param frequencies the values to check
     * @return the frequency index
     */
    private int minFrequencyIndex(Collection<Integer> frequencies) {
        int countValueGreatEqualThanMin = 0;

        for (Integer frequency:frequencies){
            if (frequency >= minUnmergedCategoryFrequency) {
                countValueGreatEqualThanMin++;
                if (countValueGreatEqualThanMin>= maxCategoryCount) {
                    // This stops counting once the cap is reached.
                    return maxCategoryCount;
                }
            }
        }
        // Return the number of categories >= min
        return Math.max(countValueGreatEqualThanMin, 1);
    }

    private static class CategoryValueComparable implements Comparator<Tuple<Double, Integer>>{
        @Override
        public int compare(Tuple<Double, Integer> e1, Tuple<Double, Integer> e2) {
            // Frequencies are non-negative row counts, so the subtraction cannot overflow. It
            // orders higher frequency first.
            return e2._2 - e1._2;
        }
    }
}
