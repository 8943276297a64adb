/*
 * Checks Version.parse and VersionRanges built from a previous range of exactly 1.0.0 and a latest
 * minimum of 1.1.0.
 */
package com.ibm.bi.predict.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The version checks of the key-driver requests: a version is parsed, then placed in the previous
 * or the latest supported range.
 */
class VersionRangesTest {

    private final VersionRanges ranges = new VersionRanges(new VersionRange(new Version(1, 0, 0), new Version(1, 0, 0)), new Version(1, 1, 0));

    @Test
    void parse() {
        assertEquals("1.1.0", Version.parse("1.1").toString());
        assertEquals(0, Version.parse("1.1.0").compareTo(new Version(1, 1, 0)));
        assertNull(Version.parse("abc"));
        // A single non-numeric part makes the whole string invalid.
        assertNull(Version.parse("1.x"));
        assertNull(Version.parse(null));
    }

    @Test
    void previousAndLatestRanges() {
        // 0.9 lies below both ranges, so it is not supported.
        assertFalse(ranges.isSupported(Version.parse("0.9")));
        assertTrue(ranges.previousIncludes(Version.parse("1.0")));
        assertFalse(ranges.latestIncludes(Version.parse("1.0")));
        assertTrue(ranges.latestIncludes(Version.parse("1.1")));
        // 2.0 is above latestMax yet still counts as latest, so the latest range has no upper end.
        assertTrue(ranges.latestIncludes(Version.parse("2.0")));
        assertEquals(Version.LATEST, ranges.latestMax());
    }

    @Test
    void latestRangeStartsAtItsMin() {
        // Overriding predictVersion with 2.0.0 changes the ranges: 1.5 must then fall in the
        // latest range and not in the previous one.
        VersionRanges wider = new VersionRanges(new VersionRange(new Version(1, 0, 0), new Version(1, 0, 0)), new Version(1, 1, 0)) {
            @Override
            protected Version predictVersion() {
                return new Version(2, 0, 0);
            }
        };
        assertTrue(wider.latestIncludes(Version.parse("1.5")));
        assertFalse(wider.previousIncludes(Version.parse("1.5")));
    }
}
