/*
 * Parses a capabilities cookie value of the form "bits&signature" and keeps both parts. It decodes
 * the bits into a capabilities array and checks the signature as an HMAC over the caller's
 * passport followed by the bits. A missing or malformed cookie leaves the bits null, so the
 * capabilities come back empty and the signature check fails.
 */
package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.crypto.internal.session.HMACSession;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.ibm.bi.soap.services.BiBus;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCapabilitiesCookie {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserCapabilitiesCookie.class);
    private String bits;
    private String signature;
    /**
     * One static verifier is shared by every instance, so replacing it changes verification for
     * all cookies.
     */
    private static SignatureVerifier verifier = new SignatureVerifier();

    public UserCapabilitiesCookie(String value) {
        if (value == null) {
            //no cookie present
            return;
        }
        String decoded = HttpUtils.urlDecode(value);
        // The split is at the first '&' only, so "abc&x&y" gives bits "abc" and signature "x&y".
        int separatorIndex = decoded.indexOf(SIGNATURE_SEPARATOR);
        if (separatorIndex == -1) {
            //bad cookie.
            return;
        }
        this.bits = decoded.substring(0, separatorIndex);
        this.signature = decoded.substring(separatorIndex + 1);
    }

    public JsonArray getCapabilities() {
        if (bits == null) {
            return new JsonArray();
        }
        return new JsonArray(BiBus.getTypeLibrary().getCapabilitiesDecoder().decode(bits));
    }

    /**
     * Returns false without any crypto call when the cookie was absent or malformed, or when no
     * passport is given.
     */
    public boolean isSignatureValid(String passport) {
        if (bits == null || passport == null) {
            //No bits, not valid
            return false;
        }

        try {
            // The signed data is the passport string followed directly by the bits, with no
            // separator; passport "P" and bits "abc" give "Pabc".
            return verifier.verifySignature(passport + bits, signature);
        } catch (CAMCryptoException unexpected) {
            LOGGER.warn("unexpected", unexpected);
            //we do not consider this to be valid
            return false;
        }
    }

    private static final char SIGNATURE_SEPARATOR = '&';

    public static class SignatureVerifier {
        public boolean verifySignature(String data, String signature) throws CAMCryptoException {
            HMACSession hmac = JCAMCrypto.createHMACSession();
            return hmac.verifyData(data.getBytes(StandardCharsets.UTF_8), signature);
        }
    }
}
