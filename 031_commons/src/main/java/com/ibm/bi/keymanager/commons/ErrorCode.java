/*
 * Catalogues the library's error cases, each with a numeric code, a message template and a Type
 * category, and builds CommonsException instances from them. A template may contain {}
 * placeholders that SLF4J's MessageFormatter fills from the arguments in order, so callers raise
 * errors as COMPRESSION_ERROR.exception(e) or pass extra values for the placeholders.
 */
package com.ibm.bi.keymanager.commons;

import org.slf4j.helpers.MessageFormatter;

public enum ErrorCode {

  COULD_NOT_ENCRYPT_CONTENT(1, "encryption error", Type.INTERNAL_ERROR),
  COULD_NOT_DECRYPT_CONTENT(2, "decryption error", Type.INTERNAL_ERROR),
  HASH_GENERATION_ERROR(3, "hash generation error", Type.INTERNAL_ERROR),
  SECRET_KEY_GENERATION_ERROR(4, "Secret key generation error", Type.INTERNAL_ERROR),
  KEY_PAIR_GENERATION_ERROR(5, "key pair generation error", Type.INTERNAL_ERROR),
  PRIVATE_KEY_GENERATION_ERROR(6, "private key generation error", Type.INTERNAL_ERROR),
  CERTIFICATE_GENERATION_ERROR(7, "certificate generation error", Type.INTERNAL_ERROR),
  SERIALIZATION_ERROR(8, "serialization error", Type.INTERNAL_ERROR),
  RETRY_TIMEOUT_ERROR(9, "retrying timed out without successful outcome", Type.EXTERNAL),
  MAX_RETRY_ERROR(10, "retrying reached max without successful outcome", Type.EXTERNAL),
  COMPRESSION_ERROR(11, "could not compress or decompress data", Type.EXTERNAL), CERTIFICATE_SIGNATURE_ERROR(12, "could not sign certificate", Type.EXTERNAL), CSR_GENERATION_ERROR(13, "could not generate csr",
      Type.EXTERNAL),
  PEM_CERT_GENERATION_ERROR(14, "could not generating certificate pem", Type.EXTERNAL),
  COULD_NOT_GET_EXTRACT_COMMON_NAME(15, "could not extract common name from certificate", Type.EXTERNAL),
  COULD_NOT_JOIN_SECRET_PIECES(16, "could not join secret pieces", Type.EXTERNAL),
  COULD_NOT_JOIN_SECRET_PIECES_MIN_UNMET(17, "could not join secret pieces given that we don't have enough pieces", Type.EXTERNAL),
  COULD_NOT_SPLIT_SECRET_INTO_PIECES(18, "could not split secret into pieces", Type.EXTERNAL),
  COULD_NOT_JOIN_SECRET_PIECES_INCOHERENT_PIECES(19, "could not join secret pieces given that they are not derived from same secret", Type.EXTERNAL),
  /**
   * The single {} is filled from the first message argument, e.g. exception(cause, 3) gives "could
   * not join secret pieces given that we cannot decode piece 3".
   */
  COULD_NOT_JOIN_SECRET_PIECES_UNDECODABLE_PIECE(20, "could not join secret pieces given that we cannot decode piece {}", Type.EXTERNAL),
  COULD_NOT_MASK_STRING(21, "could not mask string", Type.EXTERNAL),
  COULD_NOT_DECOMPOSE_URI_QUERY(22, "could not decompose URI query into key value pairs", Type.EXTERNAL),
  COULD_NOT_READ_PKCS8_KEY(23, "could not read pkcs8 key", Type.EXTERNAL);

  /**
   * Numeric identifier; the constants shown run from 1 to 23 with no gaps or repeats.
   */
  public final int code;
  public final String msg;

  public final Type type;

  ErrorCode(int code, String msg, Type type) {
    this.code = code;
    this.msg = msg;

    this.type = type;
  }

  /**
   * Arguments here only fill placeholders; a call with a single Throwable argument resolves to the
   * more specific overload below, which keeps that Throwable as the cause.
   */
  public CommonsException exception(Object... args) {
    return new CommonsException(this, MessageFormatter.arrayFormat(this.msg, args).getMessage());
  }

  /**
   * With no msgArgs, the template comes back unchanged, so a template such as code 20 keeps its
   * literal {}.
   */
  public CommonsException exception(Throwable cause, Object... msgArgs) {
    return new CommonsException(this, MessageFormatter.arrayFormat(this.msg, msgArgs).getMessage(), cause);

  }

  public static enum Type {
    USER_ERROR, INTERNAL_ERROR, INSUFFICIENT_RESOURCES, EXTERNAL
  }

}
