/*
 * Makes ids as 40-character SHA-1 hex digests of the input; a collision rehashes the input with
 * the clashing id appended.
 */
package com.ibm.bi.userprofile.itemStore;

import org.apache.commons.codec.digest.DigestUtils;

public class HashIDManager implements IDManager {

    @Override
    public String generateID(String object) {
        return DigestUtils.sha1Hex(object);
    }

    @Override
    public String resolveCollision(String id, String object) {
        return DigestUtils.sha1Hex(object + id);
    }
}
