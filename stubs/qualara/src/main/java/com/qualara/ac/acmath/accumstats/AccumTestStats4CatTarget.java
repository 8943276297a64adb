/*
 * Stand-in for the com.qualara statistics library (not on any registry): marks accumulators whose
 * target is categorical.
 */
package com.qualara.ac.acmath.accumstats;

public interface AccumTestStats4CatTarget extends AccumStats4InteractTests {
}
