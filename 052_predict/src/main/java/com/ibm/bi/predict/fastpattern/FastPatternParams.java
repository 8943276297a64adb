package com.ibm.bi.predict.fastpattern;

import com.ibm.bi.predict.data.ParamsInfo;
import com.ibm.bi.predict.fastpattern.algorithm.AlgorithmType;

import java.util.Locale;
import java.util.Optional;

/**
 * Implements an object to hold the input parameters for the Fast Pattern algorithms
 */
public class FastPatternParams extends ParamsInfo {

  /**
   * Null unless a constructor sets it. getMethods returns this array itself, so caller changes
   * show here.
   */
  private AlgorithmType[] methods = null;

  /**
   * Constructor with an explicit locale
   */
  public FastPatternParams(
      String version, int targetIndex, int[] driversIndexes,
      AlgorithmType[] methods, String locale, boolean sampledData) {

    // The target index is always present here.
    super(version, Optional.of(targetIndex), driversIndexes, locale, sampledData);
    this.methods = methods;
  }

  /**
   * Constructor using the English locale
   */
  public FastPatternParams(
      String version, int targetIndex, int[] driversIndexes,
      AlgorithmType[] methods, boolean sampledData) {

    // Passes the language code of Locale.ENGLISH, "en", as the locale.
    this(version, targetIndex, driversIndexes, methods, Locale.ENGLISH.getLanguage(), sampledData);
  }

  public AlgorithmType[] getMethods() {
    return methods;
  }

}
