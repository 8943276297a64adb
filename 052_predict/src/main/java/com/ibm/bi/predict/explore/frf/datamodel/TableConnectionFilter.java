/*
 * Narrows a table list to those joined, directly or through other tables, to any table holding one
 * of the target fields.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TableConnectionFilter {

    private TableConnectionFilter() {}

    public static List<TableCharacteristics> filter(List<TableCharacteristics> inputTables, List<String> targetFieldIds) {

        // Nothing to filter against, so the input list itself is returned.
        if (inputTables.isEmpty() || targetFieldIds.isEmpty()) return inputTables;

        // Collectors.toMap throws IllegalStateException if two tables share an id.
        Map<String, TableCharacteristics> map = inputTables.stream().collect(Collectors.toMap(TableCharacteristics::id, Function.identity()));
        TableCharacteristics[] baseTables =  targetFieldIds.stream()
                .map(id -> IdentifierUtilities.findTargetByID(id, map))
                .filter(Objects::nonNull)
                .map(FieldCharacteristics::tables)
                .flatMap(Collection::stream).toArray(TableCharacteristics[]::new);

        // Ids that match no field are dropped; if none match, the input is returned unfiltered.
        if (baseTables.length == 0) return inputTables;
        // Clears old results so only tables reached in this run keep join info.
        inputTables.forEach(t -> t.setJoinInfo(null));
        TableDistanceAlgorithm.setDistances(baseTables);
        return inputTables.stream().filter(t -> t.joinInfo() != null).collect(Collectors.toList());
    }
}
