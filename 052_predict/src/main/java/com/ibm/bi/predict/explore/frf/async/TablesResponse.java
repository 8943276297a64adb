/*
 * Holds the table characteristics returned by the table-building services and lets callers look
 * tables up by id. A response counts as usable only when it succeeded and has at least one table.
 * Field lookups for target ids go through an id map built from the list.
 */
package com.ibm.bi.predict.explore.frf.async;

import com.ibm.bi.predict.explore.frf.datamodel.FieldCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.IdentifierUtilities;
import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TablesResponse extends AsyncServiceResponse<List<TableCharacteristics>> {
  public static TablesResponse failedResponse() {
    return new TablesResponse(false, Collections.emptyList());
  }

  public TablesResponse(boolean wasSuccess, List<TableCharacteristics> value) {
    super(wasSuccess, value);
  }
  
  @Override
  public boolean isUsable() {
    return wasSuccess && value != null && !value.isEmpty();
  }
  
  public List<TableCharacteristics> tableCharacteristics() {
    return value;
  }
  
  public Map<String, TableCharacteristics> tableCharacteristicsAsMap() {
    // Collectors.toMap throws IllegalStateException when two tables share an id.
    return value.stream().collect(Collectors.toMap(TableCharacteristics::id, Function.identity()));
  }
  
  public List<FieldCharacteristics> getFieldCharacteristicsForTargets(List<String> targets) {
    // The map is built once per call rather than once per target.
    final Map<String, TableCharacteristics> tablesMap = tableCharacteristicsAsMap();
    // Unresolved targets are dropped and the order is kept: for targets [a, b, c] where only a and
    // c resolve, two entries come back, a then c. An empty target list gives an empty result.
    return targets.stream()
                  .map(targetId -> IdentifierUtilities.findTargetByID(targetId, tablesMap))
                  .filter(Objects::nonNull)
                  .collect(Collectors.toList());
  }
}
