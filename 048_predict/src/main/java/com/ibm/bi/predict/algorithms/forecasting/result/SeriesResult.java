/*
 * Holds everything produced for one forecast series. The identity (id, label and categories) is
 * validated and fixed at construction. History, forecasts, statistics, outliers, fit and
 * bookkeeping are mutable and set through chained setters that return this. History must be set
 * before handleMissingValues or trimMissingValues: the first fills NaN gaps in place by
 * interpolation and records their positions, and the second drops leading missing values and
 * updates the offset, trimmed count and missing count. combine accumulates forecasts from partial
 * results. Equality and hashing use categories, forecasts, confidence level, history, outliers and
 * missing count, but not id or label.
 */
package com.ibm.bi.predict.algorithms.forecasting.result;

import com.ibm.bi.predict.algorithms.forecasting.data.NearestNeighborsLinearInterpolation;
import com.ibm.bi.predict.algorithms.forecasting.es.ESFit;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.types.Identifiable;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This class is container for the results of a model on a series.
 * It includes the forecast values, confidence level of values, historical values, statistics and outliers.
 * Only the series id, label and categories are required in this class.
 *
 */
public class SeriesResult implements Identifiable {

    /** Unique identifier.  */
	private final String id;

	/** The name id of the series */
	private final String label;

	/** The columns associated with this series */
	private final int[] columns;

	/**
	 * False until setIsForecastSuccessful is called; nothing in this class derives it from the
	 * forecasts.
	 */
	private boolean isForecastSuccessful;

	private Message errorMessage;

	/** The list of categories for this series. This list along with the series label
	 * uniquely identifies this particular series. */
	private final String[] categories;

	/** Does this series come from a null result of a hierarchy. */
	private final boolean nullHierarchyResult;

	/** The statistical details for this particular series */
	private ForecastingStatisticalDetails statisticalDetails;

	/** The estimated forecast values for this variable. */
	private ModelValue[] forecastValues;

	/** The confidence level at which forecast values are calculated for this series. */
	private double confidenceLevel;

	/** The historical data for the target variable */
	private double[] historicalValues;

	/** The outliers for this series */
	private Outlier[] outliers;

	/**
	 * Supplied by the caller; trimMissingValues subtracts the number of trimmed leading values
	 * from it, while handleMissingValues leaves it unchanged.
	 */
	private int historicalValuesMissingCount;

	/** The field id */
	private String fieldId;

	/** Remove last N periods in the series. */
	private int ignoreLastNPeriods;

	/** offset after trimming leading missing values of the actual history */
	private int forecastOffset;

	/** number of values trimmed from original history */
	private int trimmedValuesCount;

	/** aggregation type. */
	private AggregationType aggregationType;

	/** ESFit used for this series. */
	private ESFit esFit;

	private TimeDimension timeDimension;

	/**
	 * Starts empty and collects the indices whose NaN values handleMissingValues filled in; the
	 * setter replaces the whole set rather than merging into it.
	 */
	private Set<Integer> missingValueIndices = new HashSet<>();

	public SeriesResult(String id, String label, int[] columns, String[] categories) {
		// A series built this way is marked as not coming from a null hierarchy result.
		this(id, label, columns, categories, false);
	}

	public SeriesResult(String id, String label, int[] columns, String[] categories, boolean nullHierarchyResult) {
		// Validation runs before any field is set, so a null or empty id, label or categories
		// array throws IllegalArgumentException; columns is not checked and may be null.
		checkArguments(id, label, categories);
		this.id = id;
		this.label = label;
		// The arrays are stored as given, not copied, so later changes by the caller show through
		// here.
		this.columns = columns;
		this.categories = categories;
		this.nullHierarchyResult = nullHierarchyResult;
	}

	@Override
	public String id() {
		return this.id;
	}

	public String getLabel() {
		return label;
	}

	public int[] getColumns() { return columns; }

	public String[] getCategories() {
		return categories;
	}

	public ESFit getESFit() {
		return esFit;
	}

	public boolean isNullHierarchyResult() {
		return nullHierarchyResult;
	}

	public TimeDimension getTimeDimension() {
		return timeDimension;
	}

	public SeriesResult setTimeDimension(TimeDimension timeDimension) {
		this.timeDimension = timeDimension;
		return this;
	}

	public SeriesResult setESFit(ESFit esFit) {
		this.esFit = esFit;
		return this;
	}

	public SeriesResult setForecastValues(ModelValue[] forecastValues) {
		this.forecastValues = forecastValues;
		return this;
	}

	public ModelValue[] getForecastValues() {
		return forecastValues;
	}

	public SeriesResult setConfidenceLevel(double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
		return this;
	}

	public double getConfidenceLevel() {
		return confidenceLevel;
	}

	public SeriesResult setAggregationType(AggregationType aggregationType) {
		this.aggregationType = aggregationType;
		return this;
	}

	public AggregationType getAggregationType() {
		return aggregationType;
	}

	public boolean isForecastSuccessful() {
		return this.isForecastSuccessful;
	}

	public SeriesResult setIsForecastSuccessful(boolean isForecastSuccessful) {
		this.isForecastSuccessful = isForecastSuccessful;
		return this;
	}

	/**
	 * Stores the caller's array itself; handleMissingValues later overwrites its NaN entries in
	 * place, and trimMissingValues swaps in a new array.
	 */
	public SeriesResult setHistoricalValues(double[] historicalValues) {
		this.historicalValues = historicalValues;
		return this;
	}

	public double[] getHistoricalValues() {
		return historicalValues;
	}

	public SeriesResult setIgnoreLastNPeriods(int n) {
		this.ignoreLastNPeriods = n;
		return this;
	}

	public int getIgnoreLastNPeriods() {
		return ignoreLastNPeriods;
	}

	public SeriesResult setStatisticalDetails(ForecastingStatisticalDetails statDetails) {
		this.statisticalDetails = statDetails;
		return this;
	}

	public ForecastingStatisticalDetails getStatisticalDetails() {
		return statisticalDetails;
	}

	public SeriesResult setOutliers(Outlier[] outliers) {
		this.outliers = outliers;
		return this;
	}

	public Outlier[] getOutliers() {
		return outliers;
	}

	public String getFieldId() {
		return fieldId;
	}

	public SeriesResult setFieldId(String fieldId) {
		this.fieldId = fieldId;
		return this;
	}

	public SeriesResult setHistoricalValuesMissingCount(int historicalValuesMissingCount) {
		this.historicalValuesMissingCount = historicalValuesMissingCount;
		return this;
	}

	public Message getErrorMessage() {
		return errorMessage;
	}

	public SeriesResult setErrorMessage(Message message) {
		this.errorMessage = message;
		return this;
	}

	/**
	 * Replaces each NaN in the history with the model's interpolate value for that index and adds
	 * the index to missingValueIndices, so for history [1, NaN, 3] only index 1 is rewritten and
	 * recorded. The history must be set beforehand, or reading its length throws
	 * NullPointerException.
	 */
	public void handleMissingValues() {
		NearestNeighborsLinearInterpolation model = new NearestNeighborsLinearInterpolation(historicalValues);
		for (int i = 0; i < historicalValues.length; i++) {
			if (Double.isNaN(historicalValues[i])) {
				historicalValues[i] = model.interpolate(i);
				missingValueIndices.add(i);
			}
		}
	}

	/**
	 * Trim the leading missing values. Update/Record any new information.
	 *
	 * @return updated SeriesResult
	 */
	public SeriesResult trimMissingValues() {
		int initialCount = historicalValues.length;
		// The helper's first result becomes the forecast offset and its second becomes the new
		// history.
		Tuple<Integer, double[]> trimResult = NearestNeighborsLinearInterpolation.handleMissingValues(historicalValues, false);
		forecastOffset = trimResult._1;
		historicalValues =  trimResult._2;
		trimmedValuesCount = initialCount - historicalValues.length;
		// Example: 10 values trimmed to 7 give trimmedValuesCount 3, and a missing count of 5
		// drops to 2.
		historicalValuesMissingCount = historicalValuesMissingCount - this.trimmedValuesCount;

		return this;
	}

	/**
	 * Add two partial {@link SeriesResult}s.
	 *
	 * @param that
	 */
	public void combine(SeriesResult that) {
		ModelValue[] thisForecastValues = this.getForecastValues();
		ModelValue[] thatForecastValues = that.getForecastValues();
		// With no forecasts yet, this result takes a deep copy of the other's forecasts so the two
		// share no ModelValue objects; a null array from that makes deepCopy throw
		// NullPointerException.
		if (thisForecastValues == null) {
			this.forecastValues = deepCopy(thatForecastValues);
			return;
		}
		// Otherwise each slot becomes ModelValue.add of the two values at the same index, so that
		// must hold at least as many forecasts as this. For example, two partial results with
		// three forecasts each give three combined values.
		Arrays.setAll(this.forecastValues, i -> thisForecastValues[i].add(thatForecastValues[i]));
	}

	/**
	 * Get the historical values missing count.
	 *
	 * @return int
	 */
	public int getHistoricalValuesMissingCount() {
		return this.historicalValuesMissingCount;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SeriesResult)) {
			return false;
		}
		SeriesResult o = (SeriesResult) obj;

		// Arrays are compared element by element through EqualsBuilder. Id, label, columns, fit
		// and the trimming fields take no part, so results for the same categories with equal data
		// are equal.
		return new EqualsBuilder()
				.append(this.categories, o.categories)
				.append(this.forecastValues, o.forecastValues)
				.append(this.confidenceLevel, o.confidenceLevel)
				.append(this.historicalValues, o.historicalValues)
				.append(this.outliers, o.outliers)
				.append(this.historicalValuesMissingCount, o.historicalValuesMissingCount)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields that equals compares, so equal results get equal hash codes.
		return new HashCodeBuilder()
				.append(this.categories)
				.append(this.forecastValues)
				.append(this.confidenceLevel)
				.append(this.historicalValues)
				.append(this.outliers)
				.append(this.historicalValuesMissingCount)
				.toHashCode();
	}

	/**
	 * Checks id, then label, then categories; the first failure throws, so only one problem is
	 * reported at a time.
	 */
	private static void checkArguments(String id, String label, String[] categories) {
		checkIdArg(id);
		checkLabelArg(label);
		checkCategoriesArg(categories);
	}

	private static void checkCategoriesArg(String[] categories) {
		if (categories == null || categories.length == 0)
			throw new IllegalArgumentException("categories argument should be a non emty array of strings");

	}

	private static void checkLabelArg(String label) {
		if (label == null || label.isEmpty())
			throw new IllegalArgumentException("label argument should be a non empty string");
	}

	private static void checkIdArg(String id) {
		if (id == null || id.isEmpty())
			throw new IllegalArgumentException("id argument should be a non empty string");
	}

	/**
	 * Copies each element through the ModelValue copy constructor; the result has the same length
	 * and new element objects.
	 */
	private static ModelValue[] deepCopy(ModelValue[] modelValues) {
		ModelValue[] deepCopy = new ModelValue[modelValues.length];
		Arrays.setAll(deepCopy, i -> new ModelValue(modelValues[i]));

		return deepCopy;
	}

	public int getForecastOffset() {
		return forecastOffset;
	}

	public SeriesResult setForecastOffset(int forecastOffset) {
		this.forecastOffset = forecastOffset;
		return this;
	}

	public int getTrimmedValuesCount() {
		return trimmedValuesCount;
	}

	public SeriesResult setTrimmedValuesCount(int trimmedValuesCount) {
		this.trimmedValuesCount = trimmedValuesCount;
		return this;
	}

	public Set<Integer> getMissingValueIndices() {
		return missingValueIndices;
	}

	public SeriesResult setMissingValueIndices(Set<Integer> missingValueIndices) {
		this.missingValueIndices = missingValueIndices;
		return this;
	}

	@Override
	public String toString() {
		String firstForecast = "NaN";
		// Only the first forecast is shown; with a null or empty forecast array the text NaN
		// appears instead.
		if ((this.forecastValues != null) && (this.forecastValues.length >= 1)) {
			firstForecast = this.forecastValues[0].getValue() + "";
		}
		String model = "Null";
		double accuracy = 0;
		int period = 0;
		// Without a fit, the model shows as Null and both accuracy and seasonality as 0.
		if (esFit != null) {
			model = esFit.name();
			accuracy = esFit.accuracy();
			period = esFit.period();
		}
		return String.format("SeriesResult(label: %s, model: %s, accuracy: %f, seasonality: %d, first forecast: %s)",
				this.getLabel(), model, accuracy, period, firstForecast);
	}
}
