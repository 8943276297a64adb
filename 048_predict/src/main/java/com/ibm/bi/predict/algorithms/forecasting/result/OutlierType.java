/*
 * Lists the two outlier kinds, hi and low, which Outlier stores and compares in equals and
 * hashCode.
 */
package com.ibm.bi.predict.algorithms.forecasting.result;

public enum OutlierType {
  hi, low
}
