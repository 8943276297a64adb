/*
 * Holds forecasting output as one TimeSeriesData per series, each pairing a SeriesResult with its
 * forecasted points. The series id, label and statistical details are copied out of the
 * SeriesResult when the data is built. getStatisticalDetails collects those details in the same
 * order as the series list.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

import com.ibm.bi.predict.algorithms.StatisticalDetails;
import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TimeSeriesResult implements AnnotationResult<List<TimeSeriesResult.TimeSeriesData>> {
	
	private List<TimeSeriesData> data;

	public TimeSeriesResult(List<TimeSeriesData> data) {
		this.data = data;
	}
	
	/**
	 * Returns one entry per series in list order, so entry i belongs to getResult().get(i).
	 */
	@Override
	public List<StatisticalDetails> getStatisticalDetails() {
		return data.stream()
				.map(TimeSeriesData::getStatisticalDetails)
				.collect(Collectors.toList());
	}

	public static class TimeSeriesData {

		public final String seriesId;
		public final String seriesLabel;
		public final List<ForecastedPoint> forecastedPoints;
		public final StatisticalDetails statisticalDetails;
		/**
		 * Kept alongside the copied fields but not part of equals or hashCode.
		 */
		public final SeriesResult seriesResult;

		/**
		 * Reads id, label and statistical details from seriesResult once, at construction, so
		 * seriesResult must not be null.
		 */
		public TimeSeriesData(SeriesResult seriesResult, List<ForecastedPoint> forecastedPoints) {
			this.seriesId = seriesResult.id();
			this.seriesLabel = seriesResult.getLabel();
			this.forecastedPoints = forecastedPoints;
			this.statisticalDetails = seriesResult.getStatisticalDetails();
			this.seriesResult = seriesResult;
		}
		
		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(seriesId).append(seriesLabel).append(forecastedPoints)
					.toHashCode();
		}

		/**
		 * Two series are equal when id, label and forecast points match; statistical details and
		 * the SeriesResult itself are ignored, matching hashCode.
		 */
		@Override
		public boolean equals(Object obj) {

			if (!(obj instanceof TimeSeriesData))
				return false;

			TimeSeriesData other = (TimeSeriesData) obj;

			return new EqualsBuilder()
					.append(seriesId, other.seriesId)
					.append(seriesLabel, other.seriesLabel)
					.append(forecastedPoints, other.forecastedPoints)
					.isEquals();
		}

		public StatisticalDetails getStatisticalDetails() {
			return statisticalDetails;
		}

	}

	/**
	 * One forecast value with the upper and lower bounds of its interval and a label; equality and
	 * hashing use all four fields.
	 */
	public static class ForecastedPoint {
		
		public final double value;
		public final double upperBound;
		public final double lowerBound;
		public final String label;

		/**
		 * Note the argument order: the upper bound comes before the lower bound.
		 */
		public ForecastedPoint(double value, double upperBound, double lowerBound,
				String label) {
			this.value = value;
			this.label = label;
			this.upperBound = upperBound;
			this.lowerBound = lowerBound;
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(value).append(upperBound).append(lowerBound).append(label)
					.toHashCode();
		}

		@Override
		public boolean equals(Object obj) {

			if (!(obj instanceof ForecastedPoint))
				return false;

			ForecastedPoint other = (ForecastedPoint) obj;

			return new EqualsBuilder().append(value, other.value).append(upperBound, other.upperBound)
					.append(lowerBound, other.lowerBound).append(label, other.label)
					.isEquals();
		}
	}

	@Override
	public List<TimeSeriesData> getResult() {
		return data;
	}
}
