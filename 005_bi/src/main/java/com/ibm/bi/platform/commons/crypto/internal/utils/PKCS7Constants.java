/*
 * Holds string constants in a package-private class with no methods: dotted object identifiers for
 * PKCS#7 content types, digests, key algorithms and ciphers, and name pairs for ciphers. In each
 * pair the short name is the bare algorithm, and the long name is the algorithm/mode/padding form
 * that javax.crypto.Cipher accepts.
 */
package com.ibm.bi.platform.commons.crypto.internal.utils;

class PKCS7Constants {
  /**
   * Content type identifiers for plain, signed, enveloped and encrypted data.
   */
  public static final String id_data               = "1.2.840.113549.1.7.1";
  public static final String id_signed_data        = "1.2.840.113549.1.7.2";
  public static final String id_enveloped_data     = "1.2.840.113549.1.7.3";
  public static final String id_encrypted_data     = "1.2.840.113549.1.7.6";
  /**
   * Digest algorithm identifiers, matched to the constants by name.
   */
  public static final String id_sha1               = "1.3.14.3.2.26";
  public static final String id_sha256             = "2.16.840.1.101.3.4.2.1";
  public static final String id_sha385             = "2.16.840.1.101.3.4.2.2";
  public static final String id_sha512             = "2.16.840.1.101.3.4.2.3";
  public static final String id_md2                = "1.2.840.113549.2.2";
  public static final String id_md5                = "1.2.840.113549.2.5";
  /**
   * Public key algorithm identifiers for DSA and RSA.
   */
  public static final String id_dsa                = "1.2.840.10040.4.1";
  public static final String id_rsa                = "1.2.840.113549.1.1.1";
  /**
   * Symmetric cipher identifiers, including 128-bit and 256-bit AES in CBC mode.
   */
  public static final String id_3des_cbc           = "1.2.840.113549.3.7";
  public static final String id_des_cbc            = "1.3.14.3.2.7";
  public static final String id_rc2_cbc            = "1.2.840.113549.3.2";
  public static final String id_rc4                = "1.2.840.113549.3.4";
  public static final String id_aes128_cbc         = "2.16.840.1.101.3.4.1.2";
  public static final String id_aes256_cbc         = "2.16.840.1.101.3.4.1.42";
  /**
   * RSA and RC4 use the same string for both names, while each block cipher's long name adds CBC
   * mode with PKCS5Padding.
   */
  public static final String short_name_rsa        = "RSA";
  public static final String long_name_rsa         = "RSA";
  public static final String short_name_aes_cbc     = "AES";
  public static final String long_name_aes_cbc      = "AES/CBC/PKCS5Padding";
  public static final String short_name_des_cbc     = "DES";
  public static final String long_name_des_cbc      = "DES/CBC/PKCS5Padding";
  public static final String short_name_3des_cbc    = "DESede";
  public static final String long_name_3des_cbc     = "DESede/CBC/PKCS5Padding";
  public static final String short_name_rc2_cbc     = "RC2";
  public static final String long_name_rc2_cbc      = "RC2/CBC/PKCS5Padding";
  public static final String short_name_rc4         = "RC4";
  public static final String long_name_rc4          = "RC4";
}
