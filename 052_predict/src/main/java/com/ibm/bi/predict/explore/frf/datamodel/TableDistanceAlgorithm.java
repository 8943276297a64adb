/*
 * Assigns each table connected to the base tables its best join cost from them. setDistances
 * clears old costs across the connected graph, then relaxes relationships from a stack, re-pushing
 * a table whenever its cost improves, so a table may be expanded more than once.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class TableDistanceAlgorithm {

    private TableDistanceAlgorithm() {}

    public static void setDistances(TableCharacteristics... baseTables) {

        // Otherwise costs left by an earlier run from other base tables could be judged better and
        // block updates.
        clearJoinInfo(baseTables);
        Stack<TableCharacteristics> toProcess = new Stack<>();
        for (TableCharacteristics t : baseTables) {
            if (t != null) {
                t.setJoinInfo(TableDistance.SAME_TABLE);
                toProcess.add(t);
            }
        }

        // Search the connected tables, storing the count of 1:n, n:1 and n:n joins;
        // when reached from a base table by more than one connection path, only the best one is kept
        while (!toProcess.isEmpty()) {
            final TableCharacteristics t = toProcess.pop();
            for (Map.Entry<TableCharacteristics, Cardinality> e : t.relationships().entrySet()) {
                TableCharacteristics other = e.getKey();
                Cardinality otherCardinality = e.getValue();
                // The cost of reaching 'other' is built from t's own cost and the cardinality as
                // seen from t.
                final TableDistance newInfo = TableDistance.makeForRelationship(t, otherCardinality);
                if (TableDistance.isBetter(newInfo, other.joinInfo())) {
                    other.setJoinInfo(newInfo);
                    toProcess.add(other);
                }
            }
        }
    }

    static void clearJoinInfo(TableCharacteristics[] tables) {
        // The seen set stops cycles of related tables from looping, so each table is cleared once.
        final Set<TableCharacteristics> seen = new HashSet<>();
        final LinkedList<TableCharacteristics> process = new LinkedList<>(Arrays.asList(tables));
        while (!process.isEmpty()) {
            final TableCharacteristics t = process.pop();
            if (t != null && seen.add(t)) {
                t.setJoinInfo(null);
                process.addAll(t.relationships.keySet());
            }
        }
    }

}
