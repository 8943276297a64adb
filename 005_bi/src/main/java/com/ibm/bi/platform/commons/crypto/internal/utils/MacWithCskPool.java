package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMCskKs;

import java.security.InvalidKeyException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 *  MacWithCskPool to cache the Mac objects keyed by csk digest and hmacAlg.
 *  Access to the macPool is synchronized.
 */
public class MacWithCskPool {
  
  private static volatile MacWithCskPool instance = null;
  
  private Map<String, Mac> macPool = new HashMap <String, Mac>();
  
  /**
   * Gets MacWithCskPool object.
   * @return MacWithCskPool object.
   */
  public static MacWithCskPool getInstance() {
    if (instance == null) {
      synchronized (MacWithCskPool.class) {
        if (instance == null) {
          instance = new MacWithCskPool();
        }
      }
    }
    return instance;
  }
  
  private MacWithCskPool() {
  }
  
  /**
   * Gets MAC object given CSK Digest.
   * @param cskDigest Digest of csk.
   * @param hmacAlg Hmac Algorithm.
   * @return Mac Mac object
   * @throws JcaFactory.CouldNotGetInstanceException {@link JcaFactory.CouldNotGetInstanceException}
   * @throws CAMCryptoException {@link CAMCryptoException}
   * @throws InvalidKeyException {@link InvalidKeyException} 
   */
  public Mac getMacGivenCSKDigest(final byte[] cskDigest, final String hmacAlg)
      throws JcaFactory.CouldNotGetInstanceException, CAMCryptoException, InvalidKeyException {
    Mac mac = null;
    // The cache key combines the encoded digest and the algorithm name, for example "q83v" plus
    // "HmacSHA256". The same CSK therefore gets a separate Mac per algorithm.
    String digestStr = Base64.getEncoder().encodeToString(cskDigest) + hmacAlg;
    // Lookup, creation and insertion all happen under one lock, so each key is created at most
    // once. If getCSK or init throws, nothing is cached and the next call retries.
    synchronized (macPool) {
      mac = macPool.get(digestStr);
      if (mac == null) {
        mac = JcaFactory.getInstance(Mac.class, hmacAlg);
        SecretKey csk = CAMCskKs.getInstance().getCSK(cskDigest);
        mac.init(csk);
        macPool.put(digestStr, mac);
      }
    }
    // Every caller with the same digest and algorithm receives this same Mac instance.
    return mac;
  }
}
