/*
 * For each table, computes the least weighted distance to every table it reaches through
 * relationships, keyed by table id; SampleTableSelection ranks candidate sample tables with these
 * maps.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class TableGroupBuilder {

    private final Map<String, TableCharacteristics> connectedTables;

    public TableGroupBuilder(Map<String, TableCharacteristics> connectedTables) {
        this.connectedTables = connectedTables;
    }

    public Map<String, Map<String, Integer>> buildTableGroups() {
        // toMap throws IllegalStateException if two tables share an id.
        return connectedTables.values().stream()
                .collect(Collectors.toMap(TableCharacteristics::id, this::buildAlgorithmGGroup));
    }

    private Map<String, Integer> buildAlgorithmGGroup(TableCharacteristics source) {
        Map<String, Integer> result = new HashMap<>();
        ArrayDeque<TableCharacteristics> queue = new ArrayDeque<>();

        result.put(source.id(), 0);
        queue.add(source);
        while (!queue.isEmpty()) {
            TableCharacteristics node = queue.remove();
            int distance = result.get(node.id());
                    node.relationships()
                            .forEach((other, cardinality) -> {
                                String otherNode = other.id();
                                // Steps along MANY_TO_ONE or ONE_TO_ONE cost 1 and any other
                                // cardinality 10, so A with N:1 to B and B with 1:N to C gives A
                                // 0, B 1, C 11.
                                int newDistance = distance + (isOutgoing(cardinality) ? 1 : 10);
                                // A table is re-queued whenever a cheaper distance is found, so
                                // distances are minimal once the queue drains.
                                if (!result.containsKey(otherNode) || newDistance < result.get(otherNode)) {
                                    result.put(otherNode, newDistance);
                                    queue.add(other);
                                }
                            });
        }
        return result;
    }

    private static boolean isOutgoing(Cardinality c) {
        return c == Cardinality.MANY_TO_ONE || c == Cardinality.ONE_TO_ONE;
    }
}
