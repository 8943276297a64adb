/*
 * Checks validateWindowsCredReq against the length and character-kind rules, both on passwords
 * that pass and on ones that fail.
 */
package com.ibm.bi.configutil;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigUtilCredentialsTest {

    @Test
    void windowsPasswordsNeedSixCharactersOfThreeKinds() {
        ConfigUtilCredentials credentials = new ConfigUtilCredentials();
        // "Passw0rd" has upper, lower and digit, and "pass_w0rd" lower, digit and other: three
        // kinds each. "password1" has only two kinds, "Pa1!" has four kinds but just four
        // characters, and null fails the length check.
        assertTrue(credentials.validateWindowsCredReq("Passw0rd"));
        assertTrue(credentials.validateWindowsCredReq("pass_w0rd"));
        assertFalse(credentials.validateWindowsCredReq("password1"));
        assertFalse(credentials.validateWindowsCredReq("Pa1!"));
        assertFalse(credentials.validateWindowsCredReq(null));
    }
}
