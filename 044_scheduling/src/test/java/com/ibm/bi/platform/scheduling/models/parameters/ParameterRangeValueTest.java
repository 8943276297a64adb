/*
 * Checks that a range parameter value built from an empty object is written as an unbounded-end
 * range item with no start key.
 */
package com.ibm.bi.platform.scheduling.models.parameters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ibm.bi.json.JsonObject;

import org.junit.jupiter.api.Test;

class ParameterRangeValueTest {

	@Test
	void aRangeWithNeitherStartNorEndIsWrittenWithoutThem() throws Exception {
		JsonObject json = new ParameterRangeValue(new JsonObject()).toJSON();
		assertEquals("unboundedEndRangeParmValueItem", json.getString("type"));
		assertFalse(json.containsKey("start"));
	}
}
