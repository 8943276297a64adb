/*
 * Supplies Unix subclasses with host details from uname: machine type, system name and node name.
 * Each helper runs one command and returns its first non-empty output line with whitespace
 * removed, or null.
 */
package com.ibm.bi.platform.commons.crypto.internal.key;

import java.util.Arrays;
import java.util.List;

public abstract class UnixCryptoByteBuffer extends CryptoByteBuffer {

    protected static String getMachine() {
        final List<String> command = Arrays.asList("uname", "-m");
        return executeAndGetCommandOutput(command);
    }

    protected static String getSysname() {
        final List<String> command = Arrays.asList("uname", "-s");
        return executeAndGetCommandOutput(command);
    }

    protected static String getNodename() {
        final List<String> command = Arrays.asList("uname", "-n");
        return executeAndGetCommandOutput(command);
    }

}
