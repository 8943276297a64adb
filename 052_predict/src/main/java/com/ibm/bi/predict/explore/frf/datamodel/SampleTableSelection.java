/*
 * Picks one table id as the sample for a set of focus fields. The constructor builds, for every
 * table, a weighted distance map to each table it reaches; selectSampleTable keeps the source
 * tables whose map covers all the focus fields' tables and ranks them by summed distance.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple3;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Note: Generate for a set of tables, from each table to each other table the total distance using 'ggroup' algorithm
 */
public class SampleTableSelection {

    private static final Logger LOG = PredictLoggerFactory.getLogger(SampleTableSelection.class);
    /**
     * Source table id to its map of reachable table id and weighted distance, as built by
     * TableGroupBuilder.
     */
    final Map<String, Map<String, Integer>> sourceTableToGroup;

    public SampleTableSelection(Map<String, TableCharacteristics> tables) {
        this.sourceTableToGroup = new TableGroupBuilder(tables).buildTableGroups();
    }

    public String selectSampleTable(List<FieldCharacteristics> focusFields) {
        // get all the tables involved with the focus fields for this algorithm
        Set<String> focusTableIds = focusFields
                .stream()
                .map(FieldCharacteristics::tables)
                .flatMap(Collection::stream)
                .map(TableCharacteristics::id)
                .collect(Collectors.toSet());

        // only consider groups that contain all focus tables
        List<String> groups =  getSuitableGroups(sourceTableToGroup, focusTableIds);
        // With no covering group it falls back to the first table of the first focus field, which
        // needs a non-empty focus list whose first field has a table.
        if (groups.isEmpty()) return focusFields.get(0).tables().get(0).id();
        // Keys are source table ids, so a single covering group is returned directly as the sample
        // table.
        if (groups.size() == 1) return groups.get(0);
        List<Tuple3<Integer, Integer, String>> metrics = generateMetrics( focusTableIds, groups);
        // Smallest metric wins: for focus {A,B}, group A {A:0,B:1,C:10} gives (1,11,A) and group B
        // {B:0,A:10,C:11} gives (10,21,B), so A is chosen.
        return metrics.stream().sorted(SampleTableSelection::compareMetrics).findFirst().get()._3;
    }

    private List<Tuple3<Integer, Integer, String>> generateMetrics(Set<String> focusTableIds, List<String> groups) {

        List<Tuple3<Integer, Integer, String>> metrics = groups.stream()
                .map(g -> new Tuple3<>(
                        sumFocusTableDistance(sourceTableToGroup.get(g), focusTableIds),
                        sumAllDistance(sourceTableToGroup.get(g)),
                        g))
                .collect(Collectors.toList());

        return metrics;
    }

    /**
     * Orders by focus distance sum, then total distance sum, then id in String order, so ties
     * resolve deterministically.
     */
    private static int compareMetrics(Tuple3<Integer, Integer, String> a, Tuple3<Integer, Integer, String> b) {
        int v = a._1.compareTo(b._1);
        if (v != 0) return v;
        v = a._2.compareTo(b._2);
        if (v != 0) return v;
        return a._3.compareTo(b._3);
    }

    private List<String> getSuitableGroups(Map<String, Map<String, Integer>> sourceTableToGroup, Set<String> focusTableIds) {

        return sourceTableToGroup.entrySet()
                .stream()
                .filter(v -> v.getValue().keySet().containsAll(focusTableIds))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    private int sumAllDistance(Map<String, Integer> groupDistances) {
        return groupDistances.values().stream().mapToInt(Integer::intValue).sum();
    }

    private int sumFocusTableDistance(Map<String, Integer> groupDistances, Set<String> focusTables) {
        // Each focus table is in the map because getSuitableGroups filtered on it, so get never
        // returns null here.
        return focusTables.stream().mapToInt(groupDistances::get).sum();
    }

    private List<String> getGroupMembers(Map<String, Map<String, Integer>> sourceTableToGroup, String groupID) {
        return sourceTableToGroup.getOrDefault(groupID, Collections.emptyMap()).keySet()
                .stream()
                .collect(Collectors.toList());
    }
}
