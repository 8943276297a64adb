/*
 * Holds the input pattern of a rule: its type name, the constraint on the target and an ordered
 * list of driver constraints. matches first requires the requested type to equal the pattern's
 * type, then dispatches on that type to a matcher. On success the matcher returns the drivers in
 * the order the pattern's driver list expects. fromJSON parses all three parts, each one required,
 * and wraps failures in a BadParametersException.
 */
package com.ibm.bi.predict.explore.visrecommender.rules;

import com.ibm.bi.predict.data.DataColumn.ColumnMeta;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * The input pattern of a visualization recommendation rule
 */
class VisRecommenderWhen
{
	static final String TYPE_KEY = "type";
	static final String TARGET_KEY = "target";
	static final String DRIVERS_KEY = "drivers";

	final String type;
	final VisRecommenderMetadata target;
	final List<VisRecommenderMetadata> drivers;

	VisRecommenderWhen(String type, VisRecommenderMetadata target, List<VisRecommenderMetadata> drivers)
	{
		this.type = type;
		this.target = target;
		this.drivers = drivers;
	}

	static VisRecommenderWhen fromJSON(JSONObject obj)
	{
		try {
			String type = JsonUtils.getRequiredString(obj, TYPE_KEY);
			VisRecommenderMetadata target = VisRecommenderMetadata.fromJSON(JsonUtils.getRequiredJSONObject(obj, TARGET_KEY));
			List<VisRecommenderMetadata> drivers = new ArrayList<>();
			JSONArray driverArray = JsonUtils.getRequiredJSONArray(obj, DRIVERS_KEY);
			for (int i = 0; i < driverArray.size(); ++i) {
				drivers.add(VisRecommenderMetadata.fromJSON(JsonUtils.getRequiredJSONObject(driverArray, i, DRIVERS_KEY)));
			}

			return new VisRecommenderWhen(type, target, drivers);
		}
      catch (Exception e) {
         throw new BadParametersException("Parsing visualization recommendation input pattern: " + e.getMessage(), e);
      }
   }

	/**
	 * Test whether the given target and drivers match the pattern
	 * @param type
	 * @param target
	 * @param drivers
	 * @return
	 */
	Optional<List<ColumnMeta>> matches(String type, ColumnMeta target, List<ColumnMeta> drivers)
	{
		if (!this.type.equals(type)) {
			return Optional.empty();
		}

		switch (this.type) {
			case VisRecommenderRuleset.ONEWAY:
				// Only the first driver is read, so extra drivers are ignored, and an empty
				// drivers list makes get(0) throw IndexOutOfBoundsException.
				return onewayMatch(target, drivers.get(0));
			case VisRecommenderRuleset.TWOWAY:
				// Both the caller's drivers and this pattern's driver list need at least two
				// entries here.
				return twowayMatch(target, drivers.get(0), drivers.get(1));
			case VisRecommenderRuleset.TREE:
				return treeMatch(target, drivers);
		}

		// A type other than the three known ones never matches, and the ruleset's fromJSON rejects
		// such rules before they get here.
		return Optional.empty();
	}

	private Optional<List<ColumnMeta>> onewayMatch(ColumnMeta target, ColumnMeta driver)
	{
		if (this.target.matches(target) && drivers.get(0).matches(driver)) {
			return Optional.of(Arrays.asList(driver));
		}

		return Optional.empty();
	}

	private Optional<List<ColumnMeta>> twowayMatch(ColumnMeta target, ColumnMeta driver0, ColumnMeta driver1)
	{
		if (this.target.matches(target)) {
			// The caller's order is tried first. If only the swapped order fits, the drivers come
			// back swapped, so #DRIVER_0 in the charts names the caller's second driver. If both
			// orders fit, the unswapped one wins.
			if (drivers.get(0).matches(driver0) && drivers.get(1).matches(driver1)) {
				return Optional.of(Arrays.asList(driver0, driver1));
			}
			else if (drivers.get(0).matches(driver1) && drivers.get(1).matches(driver0)) {
				return Optional.of(Arrays.asList(driver1, driver0));
			}
		}

		return Optional.empty();
	}

	private Optional<List<ColumnMeta>> treeMatch(ColumnMeta target, List<ColumnMeta> drivers)
	{
		if (this.target.matches(target)) {
			// Only the target is checked here, and all drivers come back in the caller's order
			// without consulting the driver constraints.
			return Optional.of(drivers);
		}

		return Optional.empty();
	}

}
