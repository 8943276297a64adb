/*
 * Screens data rows by their weight before regression fitting. When a weight field index is
 * supplied, that field's value must be positive, or the row is reported with a warning that names
 * the field. Without a weight index, every row passes.
 */
package com.ibm.bi.predict.sa.execution.utils;

import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;

import java.util.Optional;

public class RegressionFitUtils {
  
  private RegressionFitUtils() {}
  
  // Rows are only checked when a weight field is present.
  public static ConditionalResponse validateDataRow(DataRowAdapter dataRowAdapter, Optional<Integer> weightIndexOption, 
      MetaDataAdapter metadata) {
    return weightIndexOption.map(weightIndex -> validateWeightValue(dataRowAdapter, metadata, weightIndex))
        .orElse(ConditionalResponses.SUCCESS);
  }

  private static ConditionalResponse validateWeightValue(DataRowAdapter dataRowAdapter, MetaDataAdapter metadata, int weightIndex) {
    double weight = dataRowAdapter.getFieldValueByIndex(weightIndex);
    // Zero is rejected as well as negatives: a weight of 0.5 passes, while 0 or -2 produces the
    // warning.
    if (weight <= 0) {
      return ConditionalResponses.INVALID_DATA_RECORD_WARNING(metadata.getNameOfField(weightIndex));
    }
    return ConditionalResponses.SUCCESS;
  }
}
