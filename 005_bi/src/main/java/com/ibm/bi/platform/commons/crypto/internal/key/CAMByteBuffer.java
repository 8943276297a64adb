package com.ibm.bi.platform.commons.crypto.internal.key;

/**
 * Provides the host-derived byte buffers used to generate keys.
 * The buffers are computed once and cached.
 *
 */
public class CAMByteBuffer {

    /**
     * Static fields, so all instances share one cached value per process. The size argument counts
     * only on the call that computes the value.
     */
    private static byte[] byteBuffer = null;
    private static volatile byte[] byteBuffer2 = null;
    private static volatile byte[] byteBuffer3 = null;

    private static Object byteBuffer2Lock = new Object();
    private static Object byteBuffer3Lock = new Object();


    /**
     * Gets the byte buffer. The content and size is not specified and could vary
     * across platforms. The current implementation returns null.
     *
     * @return the byte buffer
     */
    public byte[] getByteBuffer() {
        return byteBuffer;
    }

    /**
     * Gets the byte buffer2. The specifications from the requesting item are:
     * A file system persistent string of unknown size
     * Normally just the computer ID with MD5 hash
     *
     * @param byteBuffer2Size
     *            size of the buffer
     * @return the byte buffer
     */
    public byte[] getByteBuffer2(final int byteBuffer2Size) {
        // The value is computed once, under the lock. Every call gets a clone.
        if ( byteBuffer2 == null ) {
            synchronized (byteBuffer2Lock) {
                if (byteBuffer2 == null) {
                    CryptoByteBuffer cbb =
                            CryptoByteBuffer.getInstance();
                    byteBuffer2 = cbb.getByteBuffer2(byteBuffer2Size);
                } else {
                    return byteBuffer2.clone();
                }
            }
        }
        return byteBuffer2.clone();
    }

    /**
     * Gets the byte buffer3. The specifications from the requesting item are:
     * A file system persistent string of unknown size
     * Usually just the sha-256 hash of items uniquely describing the computer.
     *
     * @param byteBuffer3Size
     *            size of the buffer
     * @return the byte buffer
     */
    public byte[] getByteBuffer3(final int byteBuffer3Size) {
        // Same scheme as getByteBuffer2, with a separate lock so the two buffers initialise
        // independently.
        if ( byteBuffer3 == null ) {
            synchronized (byteBuffer3Lock) {
                if (byteBuffer3 == null) {
                    CryptoByteBuffer cbb =
                            CryptoByteBuffer.getInstance();
                    byteBuffer3 = cbb.getByteBuffer3(byteBuffer3Size);
                } else {
                    return byteBuffer3.clone();
                }
            }
        }
        return byteBuffer3.clone();
    }
}
