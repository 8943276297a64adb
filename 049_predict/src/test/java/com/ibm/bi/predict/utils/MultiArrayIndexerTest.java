/*
 * Checks that MultiArrayIndexer still walks through the index combinations when some arrays are
 * empty, marks an empty array's position with -1, and stops when every array is empty.
 */
package com.ibm.bi.predict.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MultiArrayIndexerTest {

    /**
     * Records each index combination the indexer reaches, as text, until next returns false.
     */
    private static String visit(String[]... arrays) {
        MultiArrayIndexer<String> indexer = new MultiArrayIndexer<>(arrays);
        List<String> seen = new ArrayList<>();
        while (indexer.next()) {
            seen.add(Arrays.toString(indexer.currentIndex()));
        }
        return seen.toString();
    }

    @Test
    void emptyArraysAreSkipped() {
        // The preemptive timeout stops the test if next never returns false on empty arrays.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            assertEquals("[[0, -1], [1, -1]]", visit(new String[] {"a", "b"}, new String[0]));
            assertEquals("[[-1, 0], [-1, 1]]", visit(new String[0], new String[] {"a", "b"}));
            assertEquals("[]", visit(new String[0], new String[0]));
        });
    }
}
