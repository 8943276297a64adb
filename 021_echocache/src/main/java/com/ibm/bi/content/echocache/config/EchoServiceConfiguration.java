/*
 * Holds one snapshot of the echo cache limits as plain mutable fields, with a shared DEFAULT
 * instance filled in by a static block. Value-based equals and hashCode cover all six fields, so
 * two snapshots compare field by field.
 */
package com.ibm.bi.content.echocache.config;

public class EchoServiceConfiguration {
    public long itemSizeLimit;
    public long overallSizeLimitMB;
    public int echoCacheExpirySec;
    public int maxItemsPerSession;
    public int maxCachedSessionCounters;
    public int cleanupIntervalSec;
    /**
     * Only the reference is final; any caller can still reassign DEFAULT's public fields.
     */
    public static final EchoServiceConfiguration DEFAULT;

    static {
        DEFAULT = new EchoServiceConfiguration();
        // 1048576 bytes is 1024 × 1024.
        DEFAULT.itemSizeLimit = 1048576;
        DEFAULT.overallSizeLimitMB = 100;
        DEFAULT.echoCacheExpirySec = 30;
        DEFAULT.maxItemsPerSession = 50;
        DEFAULT.maxCachedSessionCounters = 100000;
        DEFAULT.cleanupIntervalSec = 60;
    }

    @Override
    public String toString() {
        // The text begins with Object's class-name-and-hash form, and the field list follows
        // directly with no separator.
        return super.toString() + String.format("item size limit (bytes): %d, total size (MB): %d, "
                + "expiry (sec): %d, maxItemsPerSession: %d, max session counters: %d, cleanup interval (s): %d:",
                itemSizeLimit, overallSizeLimitMB, echoCacheExpirySec, maxItemsPerSession,
                maxCachedSessionCounters, cleanupIntervalSec);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + cleanupIntervalSec;
        result = prime * result + echoCacheExpirySec;
        // Each long is folded to an int by XOR-ing its high 32 bits into its low 32 bits, so both
        // halves affect the hash; for example, 1048576 has a high half of 0 and stays 1048576.
        result = prime * result + (int) (itemSizeLimit ^ (itemSizeLimit >>> 32));
        result = prime * result + maxCachedSessionCounters;
        result = prime * result + maxItemsPerSession;
        result = prime * result + (int) (overallSizeLimitMB ^ (overallSizeLimitMB >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a plain EchoServiceConfiguration.
        if (getClass() != obj.getClass())
            return false;
        EchoServiceConfiguration other = (EchoServiceConfiguration) obj;
        if (cleanupIntervalSec != other.cleanupIntervalSec)
            return false;
        if (echoCacheExpirySec != other.echoCacheExpirySec)
            return false;
        if (itemSizeLimit != other.itemSizeLimit)
            return false;
        if (maxCachedSessionCounters != other.maxCachedSessionCounters)
            return false;
        if (maxItemsPerSession != other.maxItemsPerSession)
            return false;
        if (overallSizeLimitMB != other.overallSizeLimitMB)
            return false;
        return true;
    }

}
