/*
 * Maps a crypto algorithm name to its signature algorithm, minimum key length and default key
 * length through three static tables keyed only by "RSA" and "EC". Each override upper-cases its
 * argument before the lookup, so "rsa" or "Ec" match as well.
 */
package com.ibm.bi.platform.commons.crypto.internal.utils;

import java.util.Map;

/**
 * A implementation of {@link CryptoParams} using the
 * <a href="http://nvlpubs.nist.gov/nistpubs/SpecialPublications/NIST.SP.800-57pt1r4.pdf" >the standard</a>
 * published by NIST
 */
public class NISTCryptoParams extends CryptoParams {

  /**
   * For example "ec" becomes "EC" and yields "SHA256withECDSA"; a name outside the two keys yields
   * null here.
   */
  private static Map<String, String> cryptoAlgorithmToSignatureAlgorithm = GenericUtils.mapFromKeyValTuples(
                                                                              new Tuples.Tuple2<>("RSA", "SHA256withRSA"),
                                                                              new Tuples.Tuple2<>("EC",  "SHA256withECDSA"));

  /**
   * The int-returning methods unbox the looked-up Integer, so a name missing from these tables
   * throws NullPointerException instead of returning a length.
   */
  private static Map<String, Integer> cryptoAlgorithmToMinKeyLength = GenericUtils.mapFromKeyValTuples(
                                                                              new Tuples.Tuple2<>("RSA", 2048),
                                                                              new Tuples.Tuple2<>("EC",  224));

  /**
   * The default length equals the minimum for RSA, while EC defaults to 256, above its minimum of
   * 224.
   */
  private static Map<String, Integer> cryptoAlgorithmToKeyLength = GenericUtils.mapFromKeyValTuples(
                                                                              new Tuples.Tuple2<>("RSA", 2048),
                                                                              new Tuples.Tuple2<>("EC",  256));

  @Override
  public String signatureAlgorithm(String cryptoAlgorithm) {
    // A null algorithm name throws NullPointerException from toUpperCase.
    return cryptoAlgorithmToSignatureAlgorithm.get(cryptoAlgorithm.toUpperCase());
  }

  @Override
  public int minKeyLength(String cryptoAlgorithm) {
    return cryptoAlgorithmToMinKeyLength.get(cryptoAlgorithm.toUpperCase());
  }

  @Override
  public int keyLength(String cryptoAlgorithm) {
    return cryptoAlgorithmToKeyLength.get(cryptoAlgorithm.toUpperCase());
  }
}
