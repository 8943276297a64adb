package com.ibm.bi.predict.testutils;

import com.ibm.bi.predict.algorithms.forecasting.ForecastingAlgorithmContext;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.models.ModelBuilder;
import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeIndexMapper;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.utils.Tuple;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Utilities to help in testing algorithms and algorithms context builders.
 */
public class TimeSeriesTestUtils {


   /**
    * @param y             time series
    * @param mbIncOutliers Determines if model build to consider outliers
    * @param period        Seasonality period
    * @return SeriesResult with model.
    */
   public static SeriesResult generateSeriesResult(final double[] y, final boolean mbIncOutliers, final double period) {
      // The series uses a YEAR time axis with one period per value, labelled "1" to y.length.
      final TimeDimension timeDimension = generateTimeDimension(TimeConcept.YEAR, y.length);
      return generateSeriesResultWithTimeDimension(y, timeDimension, mbIncOutliers, period);
   }

   public static SeriesResult generateSeriesResultWithTimeDimension(final double[] y, final TimeDimension timeDimension,
         final boolean mbIncOutliers, final double period) {

      // The mapper is built over a categorical column labelled "A" that holds the series values
      // themselves.
      final TimeIndexMapper mockMapper = new TimeIndexMapper(timeDimension, makeCategoricalColumn("A", "", y, ""));

      // The mapper is attached before the time dimension is placed in the context and the model is
      // fitted.
      timeDimension.setTimeIndexMapper(mockMapper);

      final String seriesId = "123";
      final String seriesLabel = "series A";
      final String categoryA = "A";

      // This is a single series with category index 0 and no missing values, and forecasting
      // starts at offset 0.
      SeriesResult sr = new SeriesResult(seriesId, seriesLabel, new int[] {0}, new String[] {categoryA}).setHistoricalValues(y)
            .setMissingValueIndices(Collections.emptySet()).setForecastOffset(0);

      final ForecastingAlgorithmContext context = new ForecastingAlgorithmContext();
      context.setTimeDimension(timeDimension);
      context.setValue("forecast.config.includeOutliers", mbIncOutliers);

      // A zero or negative period leaves the seasonality key unset in the context.
      if (period > 0) {
         context.setValue("forecast.config.seasonalityPeriod", period);
      }

      ModelBuilder mb = new ModelBuilder(context);

      sr = mb.fit(sr, Optional.of(0));

      return sr;
   }

   /**
    * The data are indices 0..length-1 with labels counting from 1. For example, length 3 gives
    * data [0, 1, 2] and categories ["1", "2", "3"].
    */
   public static TimeDimension generateTimeDimension(final TimeConcept timeConcept, final int length) {
      final double[] ints = new double[length];
      final String[] times = new String[length];
      for (int i = 0; i < length; i++) {
         ints[i] = i;
         times[i] = Integer.toString(i + 1);
      }
      final DataColumn column = makeCategoricalColumn(timeConcept.toString(), timeConcept.id(), ints, times);
      return TimeDimension.makeForColumns(Locale.ENGLISH, column);
   }

   public static TimeDimension generateTimestampTimeDimension(int amountToAdd, final TimeConcept timeConcept, final int length) {
      final double[] ints = new double[length];
      final String[] times = new String[length];

      // The timestamp starts at 1970-01-01T01:01:01 and advances amountToAdd units of the
      // concept's ChronoUnit per step. For a day unit with amountToAdd 1, the labels run
      // 1970-01-01T01:01:01, 1970-01-02T01:01:01, and so on.
      LocalDateTime time = LocalDateTime.of(1970,1,1,1,1,1);

      for (int i = 0; i < length; i++) {
         ints[i] = i;
         times[i] = time.toString();
         time = time.plus(amountToAdd, timeConcept.getUnit().getChronoUnit());
      }
      // The column is always labelled "datetime" with the DATETIME concept. timeConcept only sets
      // the step size.
      final DataColumn column = makeCategoricalColumn("datetime", TimeConcept.DATETIME.id(), ints, times);
      return TimeDimension.makeForColumns(Locale.ENGLISH, column);

   }


   /**
    * Convenience method that wraps {@link #makeCategoricalColumn(String, String, double, double[], String...)}
    * with zero confidence.
    *
    * @param label      The label (name) of the column.
    * @param conceptID  The concept identifier for the column.
    * @param data       The values to store. Must correspond to the categories length.
    * @param categories The list of categories which correspond to the passed in values.
    *                   Note: categories are ordered from smallest to largest.
    * @return A column containing the passed data.
    */
   public static DataColumn makeCategoricalColumn(final String label, final String conceptID,
         final double[] data, final String... categories) {
      // The concept is attached with confidence 0.0.
      return makeCategoricalColumn(label, conceptID, 0.0, data, categories);
   }

   /**
    * Produces a categorical (numerical bin, factor, etc.) column from the given
    * values and categories.
    *
    * @param label             The label (name) of the column.
    * @param conceptID         The concept identifier for the column.
    * @param conceptConfidence The confidence level in the concept.
    * @param data              The values to store. Must correspond to the categories length.
    * @param categories        The list of categories which correspond to the passed in values.
    *                          Note: categories are ordered from smallest to largest.
    * @return A column containing the passed data.
    */
   static DataColumn makeCategoricalColumn(final String label, final String conceptID,
         final double conceptConfidence,
         final double[] data, final String... categories) {
      // The column carries exactly one concept, paired with the given confidence.
      final DataColumn.ColumnMeta columnMeta = new DataColumn.ColumnMeta(label, label, FieldType.CATEGORICAL,
            AggregationType.NONE, Collections.singletonList(Tuple.of(conceptID, conceptConfidence)));
      final List<Category> categoryList = new ArrayList<>();
      // Categories are added in the order given; they are documented as ordered from smallest to
      // largest.
      for (final String category : categories) {
         categoryList.add(Category.forString(category));
      }
      return new DataColumn(columnMeta, categoryList, data);
   }
}
