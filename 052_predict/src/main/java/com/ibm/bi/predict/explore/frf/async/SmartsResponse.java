/*
 * Field relevance results whose usability also requires a non-empty list.
 */
package com.ibm.bi.predict.explore.frf.async;

import com.ibm.bi.predict.explore.frf.smarts.FieldSmartsRelevance;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SmartsResponse extends AsyncServiceResponse<List<FieldSmartsRelevance>> {
  public static SmartsResponse failedResponse() {
    return new SmartsResponse(false, Collections.emptyList());
  }

  public SmartsResponse(boolean wasSuccess, List<FieldSmartsRelevance> value) {
    super(wasSuccess, value);
  }
  
  @Override
  public boolean isUsable() {
    return wasSuccess && value != null && !value.isEmpty();
  }
  
  /**
   * Duplicate ids collapse into one set entry; a failed response yields an empty set.
   */
  public Set<String> relevantFieldIds() { 
    return value.stream().map(FieldSmartsRelevance::id).collect(Collectors.toSet());
  }
  
  /**
   * Collectors.toMap throws IllegalStateException if two entries share an id, unlike
   * relevantFieldIds, which merges them.
   */
  public Map<String, FieldSmartsRelevance> fieldsRelevanceAsMap() {
    return value.stream().collect(Collectors.toMap(FieldSmartsRelevance::id, Function.identity()));
  }
}
