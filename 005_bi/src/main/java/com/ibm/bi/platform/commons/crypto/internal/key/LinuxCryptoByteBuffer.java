package com.ibm.bi.platform.commons.crypto.internal.key;

import com.ibm.bi.platform.commons.crypto.internal.utils.JcaFactory;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * This class is the one used for linux and mac platforms.
 *
 */
public final class LinuxCryptoByteBuffer extends UnixCryptoByteBuffer {


    /**
     * The returned buffer contains an MD5 hash of the node name.
     *
     * @param size
     *            the size of the returned buffer (not used)
     * @return a buffer populated with the computed content
     */
    @Override
    public byte[] getByteBuffer2(final int size) {
        byte[] result = null;
        // Hashes uname -n output, so renaming the host changes this buffer.
        final String computerInfo = getNodename();
        try {
            MessageDigest md = JcaFactory.getInstance(MessageDigest.class, "MD5");
            result = md.digest(computerInfo.getBytes());
        } catch (JcaFactory.CouldNotGetInstanceException ne) {
            throw new RuntimeException("getByteBuffer2: Cannot find MD5 message digest", ne);
        }
        return result;
    }

    /**
     * The returned buffer contains the start of a SHA-256 hash of the machine type, system name, and node name.
     *
     * @param size
     *            the size of the returned buffer (not used)
     * @return a buffer populated with the computed content
     */
    @Override
    public byte[] getByteBuffer3(final int size) {
        byte[] result = null;
        // Parts are joined without separators. For example, "x86_64", "Linux" and "host1" hash as
        // "x86_64Linuxhost1".
        final String computerInfo = getMachine() + getSysname() + getNodename();
        try {
            MessageDigest md = JcaFactory.getInstance(MessageDigest.class, "SHA-256");
            result = md.digest(computerInfo.getBytes());
        } catch (JcaFactory.CouldNotGetInstanceException ne) {
            throw new RuntimeException("getByteBuffer3: Cannot find SHA-256 message digest", ne);
        }
        // SHA-256 gives 32 bytes, and the first 16 are kept.
        return Arrays.copyOfRange(result, 0, 16);
    }

}
