/*
 * Catalogue of tunnel error codes: each constant pairs a numeric code with a message template, and
 * its two exception factories format that template and wrap the constant and the text in a
 * CommonsException for the caller to throw.
 */
package com.ibm.bi.crypto.tunnel.utils;

import org.slf4j.helpers.MessageFormatter;

/**
 * All tunnel error codes definitions
 */
public enum ErrorCode {

    COULD_NOT_ENCRYPT_CONTENT(1, "encryption error"),
    COULD_NOT_DECRYPT_CONTENT(2, "decryption error"),
    HASH_GENERATION_ERROR(3, "hash generation error"),
    SECRET_KEY_GENERATION_ERROR(4, "Secret key generation error"),
    KEY_PAIR_GENERATION_ERROR(5, "key pair generation error"),
    PRIVATE_KEY_GENERATION_ERROR(6, "private key generation error"),
    CERTIFICATE_GENERATION_ERROR(7, "certificate generation error"),
    SERIALIZATION_ERROR(8, "serialization error"),
    RETRY_TIMEOUT_ERROR(9, "retrying timed out without successful outcome"),
    MAX_RETRY_ERROR(10, "retrying reached max without successful outcome"),
    COMPRESSION_ERROR(11, "could not compress or decompress data"),
    CERTIFICATE_SIGNATURE_ERROR(12, "could not sign certificate"),
    CSR_GENERATION_ERROR(13, "could not generate csr"),
    PEM_CERT_GENERATION_ERROR(14, "could not generating certificate pem"),
    COULD_NOT_GET_EXTRACT_COMMON_NAME(15, "could not extract common name from certificate"),
    COULD_NOT_JOIN_SECRET_PIECES(16, "could not join secret pieces"),
    COULD_NOT_JOIN_SECRET_PIECES_MIN_UNMET(17, "could not join secret pieces given that we don't have enough pieces"),
    COULD_NOT_SPLIT_SECRET_INTO_PIECES(18, "could not split secret into pieces"),
    COULD_NOT_JOIN_SECRET_PIECES_INCOHERENT_PIECES(19, "could not join secret pieces given that they are not derived from same secret"),
    /**
     * The only template here with a "{}" placeholder, so callers should pass the undecodable piece
     * as a message argument.
     */
    COULD_NOT_JOIN_SECRET_PIECES_UNDECODABLE_PIECE(20, "could not join secret pieces given that we cannot decode piece {}"),
    COULD_NOT_MASK_STRING(21, "could not mask string"),
    COULD_NOT_DECOMPOSE_URI_QUERY(22, "could not decompose URI query into key value pairs");
    /**
     * Numeric identifiers run from 1 to 22 in declaration order, each used once.
     */
    public final int code;
    public final String msg;

    ErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * @param msgArgs - additional arguments if the message template requires arguments
     * @return A Commons exception with this enum instance
     */
    public CommonsException exception(Object... msgArgs) {
        // SLF4J's arrayFormat fills "{}" placeholders from msgArgs in order; for example, the
        // piece 3 gives "...cannot decode piece 3". A placeholder left without an argument stays
        // as literal "{}" in the message.
        return new CommonsException(this, MessageFormatter.arrayFormat(msg, msgArgs).getMessage());
    }

    /**
     * @param e       - causing exception
     * @param msgArgs - additional arguments if the message template requires arguments
     * @return A Commons exception with this enum instance
     */
    public CommonsException exception(Throwable e, Object... msgArgs) {
        // Java overload resolution picks this method when the first argument is a Throwable, as in
        // exception(e) from Certificates, so that exception becomes the cause and is not used as a
        // format argument.
        return new CommonsException(this, MessageFormatter.arrayFormat(msg, msgArgs).getMessage(), e);
    }
}
