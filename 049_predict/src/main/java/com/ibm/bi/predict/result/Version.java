/*
 * Holds a three-part version number, parses it from text and orders versions part by part with the
 * major part first. equals is defined through compareTo, and hashCode uses the same three parts,
 * so equal versions also hash alike.
 */
package com.ibm.bi.predict.result;

import java.util.Objects;

/**
 * A version of the Predict result json, "major.minor.patch".
 */
public class Version implements Comparable<Version> {

    /**
     * The latest version of the result json.
     */
    public static final Version LATEST = new Version(1, 1, 0);

    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Parses "major[.minor[.patch]]"; missing parts are 0.
     *
     * @param version the version string
     * @return the version, or null if the string is not a version
     */
    public static Version parse(String version) {
        if (version == null) {
            return null;
        }
        // The limit of -1 keeps empty parts, so "1." splits into "1" and "", and parseInt then
        // rejects the empty part instead of reading 1.0.0.
        String[] parts = version.trim().split("\\.", -1);
        if (parts.length == 0 || parts.length > 3) {
            return null;
        }
        // Parts not given stay 0, so "1.1" becomes 1.1.0.
        int[] numbers = new int[3];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i]);
                // parseInt accepts a leading minus sign, so "-1" has to be rejected here.
                if (numbers[i] < 0) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new Version(numbers[0], numbers[1], numbers[2]);
    }

    @Override
    public int compareTo(Version other) {
        // The parts are compared as ints, not as text: 1.2.0 against 1.10.0 ties on major, then 2
        // < 10 decides.
        int c = Integer.compare(major, other.major);
        if (c == 0) {
            c = Integer.compare(minor, other.minor);
        }
        if (c == 0) {
            c = Integer.compare(patch, other.patch);
        }
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Version)) {
            return false;
        }
        return compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
