package com.ibm.bi.search.util;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.crypto.internal.session.TrustedRequestSession;
import com.ibm.bi.search.common.SearchException;

import java.lang.invoke.MethodHandles;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates requests by checking if the trust token accompanying
 * those requests is valid.
 *
 */
public class TrustTokenAuthenticator {
    /** The logger. */
    private static final Logger LOG =
        LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private TrustedRequestSession  trs;

    /**
     * If the session cannot be created, construction fails with a 401 SearchException.
     */
    public TrustTokenAuthenticator() {
        try {
            trs = JCAMCrypto.createTrustedRequestSession();
        } catch (CAMCryptoException e) {
            // 401: unauthorized
            throw SearchException.wrap(e, 401,
                            "CAM Crypto failed to create trusted request session.");
        }
    }

    /**
     * Uses the given session as is and creates no new one.
     */
    protected TrustTokenAuthenticator(TrustedRequestSession trs) {
        this.trs = trs;
    }

    /**
     * Returns true if the trust token is valid, false otherwise.
     *
     * @param trustToken the trust token to verify
     * @return true or false
     */
    public boolean isTrustTokenValid(String trustToken) {

        boolean isTrustTokenValid = false;

        try {
            // A null or empty token is never passed to the session and is reported as invalid.
            if (StringUtils.isNotEmpty(trustToken)) {
                isTrustTokenValid = trs.verifyToken(trustToken);
            }
        } catch (CAMCryptoException e) {
            // A verification failure is logged and reported as an invalid token instead of being
            // thrown.
            LOG.error("The trust token could not be verified by CAM Service.", e);
        }

        return isTrustTokenValid;
    }
}
