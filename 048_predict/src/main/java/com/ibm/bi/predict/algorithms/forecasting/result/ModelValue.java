package com.ibm.bi.predict.algorithms.forecasting.result;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A model value has a Time indicating which timepoint is represented, along with historical value, and confidence limits.
 */
public class ModelValue {

  private TimeValue time;
  private double value;
  private double lowerBound;
  private double upperBound;

  /**
   * Instantiates a representation of ModelValue
   *
   * @param time
   * @param value
   * @param lowerBound
   * @param upperBound
   */
  public ModelValue (
      final TimeValue time,
      final double value,
      final double lowerBound,
      final double upperBound) {
      this.time = time;
      this.value = value;
      this.lowerBound = lowerBound;
      this.upperBound = upperBound;
    }


  /**
   * Initializes a new ModelValue instance
   * @param modelValue the ModelValue to copy
   */
   public ModelValue(final ModelValue modelValue) {
     // The time goes through TimeValue's copy constructor instead of sharing the reference. The
     // doubles are primitives and copy by value.
     this.time = new TimeValue(modelValue.time);
     this.value = modelValue.value;
     this.lowerBound = modelValue.lowerBound;
     this.upperBound = modelValue.upperBound;
   }

   /**
    * Returns the time of the {@code ModelValue} instance.
    */
   public TimeValue getTime() {
     return time;
   }

   /**
    * Returns the value of the {@code ModelValue} instance.
    */
   public double getValue() {
     return this.value;
   }

   /**
    * Returns the lower bound of the {@code ModelValue} instance.
    */
   public double getLowerBound() {
     return lowerBound;
   }

   /**
    * Returns the upper bound of the {@code ModelValue} instance.
    */
   public double getUpperBound() {
     return upperBound;
   }

   /**
    * Add provided {@code modelValue} to this one. The times must be equal allowing to just add the values together.
    * @param modelValue model value to be added
    * @return this ModelValue
    * @throws IllegalArgumentException if the time of this object is not the same as the time of the provided ModelValue
    */
   public ModelValue add(final ModelValue modelValue) {
     // This mutates this instance and returns it, so calls can be chained. Value and bounds are
     // summed separately. For example, (10, low 8, high 12) plus (5, 4, 6) gives (15, 12, 18). A
     // time mismatch throws before anything changes.
     if (this.time.equals(modelValue.getTime())) {
       this.value += modelValue.getValue();
       this.lowerBound += modelValue.getLowerBound();
       this.upperBound += modelValue.getUpperBound();
     } else {
       throw new IllegalArgumentException("Model values with different times cannot be added");
     }
     return this;
   }


  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof ModelValue)) {
      return false;
    }

    final ModelValue other = (ModelValue) o;
    // EqualsBuilder compares doubles by bit pattern, so NaN equals NaN but 0.0 differs from -0.0.
    // Because add changes the fields, hashCode changes too.
    return new EqualsBuilder()
        .append(this.time, other.time)
        .append(this.value, other.value)
        .append(this.lowerBound, other.lowerBound)
        .append(this.upperBound, other.upperBound)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .append(this.time)
        .append(this.value)
        .append(this.lowerBound)
        .append(this.upperBound)
        .toHashCode();
  }
}
