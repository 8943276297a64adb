/*
 * Checks that removing an item also lowers the Count's total: with a (3) gone the total is 2, so b
 * normalizes to 1.
 */
package com.ibm.bi.predict.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CountTest {

    @Test
    void removeIfReducesTheTotal() {
        Count<String> count = new Count<>();
        count.increment("a", 3);
        count.increment("b", 2);
        count.removeIf((item, c) -> c > 2);
        assertEquals(2.0, count.totalCount(), 0.0);
        assertEquals(1.0, count.normalize(1.0).get("b"), 1e-12);
    }
}
