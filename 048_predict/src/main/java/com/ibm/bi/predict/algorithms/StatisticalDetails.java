/*
 * Marks objects that supply their statistical details as a JSONObject through get().
 */
package com.ibm.bi.predict.algorithms;

import java.util.function.Supplier;

import org.apache.commons.json.JSONObject;

public interface StatisticalDetails extends Supplier<JSONObject> {
}
