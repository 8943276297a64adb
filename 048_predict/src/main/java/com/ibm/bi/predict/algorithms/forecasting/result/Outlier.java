package com.ibm.bi.predict.algorithms.forecasting.result;

import java.util.Objects;

/**
 * An outlier represents an outlier point in the set of data.
 */
public class Outlier implements Comparable<Outlier> {
  private TimeValue time;
  private OutlierType type;
  private boolean isLastObservedPoint;
  private double magnitude;
  private int index;

  /**
   * Initialises an outlier instance 
   * @param time the TimeValue 
   * @param type the outlier type
   * @param index the index 
   * @param seriesLength the series length
   * @param historicValue the historic value
   * @param expectedValue the expected value
   * @param nearestConfidenceThreshold the nearest confidence threshold.
   */

  public Outlier(
      final TimeValue time,
      final OutlierType type,
      final int index,
      final int seriesLength,
      final double historicValue,
      final double expectedValue,
      final double nearestConfidenceThreshold) {
    this.time = time;
    this.type = type;
    this.index = index;
    // The point is last when it sits at the final index; for example, index 9 in a series of
    // length 10.
    this.isLastObservedPoint = (index == seriesLength - 1);
    // This is the distance past the threshold relative to the distance from the expected value to
    // the threshold. For example, historic 130, expected 100 and threshold 120 give |10 / -20| =
    // 0.5. An expected value equal to the threshold divides by zero, giving Infinity or NaN.
    this.magnitude = Math.abs((historicValue - nearestConfidenceThreshold) /
                              (expectedValue - nearestConfidenceThreshold));
  }


  /**
   * Retrieves the time.
   * @return time
   */
  public TimeValue getTime() {
    return time;
  }

  /**
   * Retrieves the outlier type.
   * @return type
   */
  public OutlierType getType() {
    return type;
  }

  /**
   * Returns if the outlier represents a point that is the last observed point
   * @return isLastObservedPoint
   */
  public boolean isLastObservedPoint() {
    return isLastObservedPoint;
  }

  /**
   * Retrieves the outlier magnitude.
   * @return magnitude
   */
  public double getMagnitude() {
    return magnitude;
  }

  /**
   * Retrieves the outlier index in the series.
   * @return index
   */
  public int getIndex() {
    return index;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Outlier)) {
      return false;
    }
    final Outlier outlier = (Outlier) o;
    // Equality ignores magnitude and index. hashCode uses time and type only, which equal outliers
    // always share.
    return this.time.equals(outlier.time) &&
        this.type == outlier.type &&
        this.isLastObservedPoint == outlier.isLastObservedPoint;
  }

  @Override
  public int hashCode() {
    return Objects.hash(time, type);
  }

  @Override
  public int compareTo(final Outlier comp) {
    // Ordering is ascending by magnitude alone, so unequal outliers of the same magnitude compare
    // as 0.
    return Double.compare(this.getMagnitude(), comp.getMagnitude());
  }
}
