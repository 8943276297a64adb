package com.ibm.bi.report.utilities.cache;

import com.ibm.bi.report.utilities.Util;

/**
 * wrapper class that wraps the spec and eviction condition
 *
 */
public class CacheEntry {

    /**
     * Both fields may stay null; the no-arg constructor and the setters let callers fill them in
     * steps.
     */
    private Object spec = null;
    private String evictionCondition = null;

    public CacheEntry() {
        // Default no-arg constructor
    }

    /**
     * Constructor that init a CacheEntry
     * 
     * @param spec
     *            The cached spec
     * @param evictionCondition
     *            The eviction condition
     */
    public CacheEntry(Object spec, String evictionCondition) {
        this.spec = spec;
        this.evictionCondition = evictionCondition;
    }

    /**
     * Get the cached object
     * 
     * @return The cached object
     */
    public Object getCachedObject() {
        return spec;
    }

    /**
     * Get the eviction condition
     * 
     * @return eviction condition
     */
    public String getEvictionCondition() {
        return evictionCondition;
    }

    /**
     * Set cached object
     * 
     * @param spec
     *            the cached object
     */
    public void setCachedObject(final Object spec) {
        this.spec = spec;
    }

    /**
     * Set eviction condition
     * 
     * @param conditon
     *            The new eviction condition
     */
    public void setEvictionCondition(final String conditon) {
        this.evictionCondition = conditon;
    }

    /**
     * Determine whether this entry is evicted by <code>entry</code>
     * 
     * @param entry
     *            The new entry
     * @return <code>true</code> if the eviction condition of <code>entry</code>
     *         doesn't match with this entry
     */
    public boolean isEvictedBy(final CacheEntry entry) {
        // The result depends first on the new entry's condition. A null entry, or one whose
        // condition fails Util.containsString, never evicts. Otherwise this entry is evicted when
        // its own condition fails that check or differs by equals. For example, stored "A" is
        // evicted by new "B" and kept against new "A".
        boolean result = false;
        if (entry != null) {
            final String cond = entry.getEvictionCondition();
            if (Util.containsString(cond)) {
                if (!Util.containsString(evictionCondition)) {
                    result = true;
                } else if (!evictionCondition.equals(cond)) {
                    result = true;
                }
            }
        }
	   return result;
    }
}
