package com.ibm.bi.predict.result;

/**
 * Records the version ranges supported by a specific Predict version.
 */
public class VersionRanges {
    
    /**
     * The previous release supported.
     */
    private final VersionRange previous;
    private final VersionRange latest;
    
    /**
     * Construct.
     * @param prevRange
     * @param latestMin
     */
    public VersionRanges(VersionRange prevRange, Version latestMin) {
        this.previous = prevRange;
        // The latest range always ends at predictVersion(), which subclasses may override; it runs
        // during construction, before subclass fields are set.
        this.latest = new VersionRange(latestMin, predictVersion());
    }
    
    /**
     * Returns if a version is supported, meaning it will be accepted by this release.
     *
     * @param version the version to be tested
     * @return true if the version is not older than the previous range's min
     */
    public boolean isSupported(Version version) {
        // Only the lower bound of the previous range is checked, so any newer version is accepted.
        if (version.compareTo(previous.min()) < 0) {
            return false;
        }
        return true;
    }
    
    /**
     * @return previous's min
     */
    public Version previousMin() {
        return previous.min();
    }
    
    /**
     * @return previous's max
     */
    public Version previousMax() {
        return previous.max();
    }
    
    /**
     * Returns if the version is in the previous range for this version of Predict.
     *
     * @param version the version to be tested
     * @return true if the version lies between the previous min and the latest min
     */
    public boolean previousIncludes(Version version) {
        // Half-open range: previous.min is included and latest.min is excluded, so the two ranges
        // meet without overlap.
        return (version.compareTo(previous.min()) >= 0) &&
                (version.compareTo(latest.min()) < 0);
    }
    
    /**
     * @return latest's min
     */
    public Version latestMin() {
        return latest.min();
    }
    
    /**
     * @return latest's max
     */
    public Version latestMax() {
        return latest.max();
    }
    
    /**
     * Returns if the version is in the latest range for this version of Predict.
     *
     * @param version the version to be tested
     * @return true if the version is not older than the latest min
     */
    public boolean latestIncludes(Version version) {
        return (version.compareTo(latest.min()) >= 0);
    }
    
    /**
     * The latest version of predict at any given point in time.
     * @return the latest version
     */
    protected Version predictVersion() {
        // Override point for tests or subclasses that need a different upper bound for the latest
        // range.
        return Version.LATEST;
    }

}
