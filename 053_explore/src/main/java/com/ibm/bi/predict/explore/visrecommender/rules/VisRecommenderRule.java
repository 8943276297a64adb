/*
 * Pairs an input pattern, the when object, with the charts to recommend when that pattern matches.
 * getRecommendations asks the pattern to match the type, target and drivers. A match yields the
 * drivers in the order the pattern expects, and each chart is built against that order. fromJSON
 * parses name, when and recommend, all of them required, and wraps any failure in a
 * BadParametersException.
 */
package com.ibm.bi.predict.explore.visrecommender.rules;

import com.ibm.bi.predict.data.DataColumn.ColumnMeta;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.explore.visrecommender.VisRecommendation;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * A rule in the rule file
 */
class VisRecommenderRule
{
	static final String NAME_KEY = "name";
	static final String WHEN_KEY = "when";
	static final String RECOMMEND_KEY = "recommend";

	final String name;
	final VisRecommenderWhen when;
	final List<VisRecommenderChart> recommend;

	VisRecommenderRule(String name, VisRecommenderWhen when, List<VisRecommenderChart> recommend)
	{
		this.name = name;
		this.when = when;
		this.recommend = recommend;
	}

	public String getType()
	{
		return when.type;
	}

	public Optional<List<VisRecommendation>> getRecommendations(String type, ColumnMeta target, List<ColumnMeta> drivers)
	{
		Optional<List<ColumnMeta>> patternResult = when.matches(type, target, drivers);
		if (patternResult.isPresent()) {
			// The matched order can differ from the caller's, for example swapped by a two-way
			// pattern, so the charts must use this list for #DRIVER_0 to name the right column.
			List<ColumnMeta> driverOrder = patternResult.get();
			List<VisRecommendation> result = new ArrayList<>();
			for (VisRecommenderChart rec : recommend) {
				result.add(rec.createChart(target, driverOrder));
			}
			// A rule that matches but lists no charts returns a present empty list, which still
			// ends the ruleset's search.
			return Optional.of(result);
		}

		return Optional.empty();
	}

	static VisRecommenderRule fromJSON(JSONObject obj)
	{
		try {
			String name = JsonUtils.getRequiredString(obj, NAME_KEY);

			VisRecommenderWhen when = VisRecommenderWhen.fromJSON(JsonUtils.getRequiredJSONObject(obj, WHEN_KEY));

			List<VisRecommenderChart> recommendations = new ArrayList<>();
			JSONArray chartArray = JsonUtils.getRequiredJSONArray(obj, RECOMMEND_KEY);
			for (int i = 0; i < chartArray.size(); ++i) {
				recommendations.add(VisRecommenderChart.fromJSON(JsonUtils.getRequiredJSONObject(chartArray, i, RECOMMEND_KEY)));
			}

			return new VisRecommenderRule(name, when, recommendations);
		}
      catch (Exception e) {
         throw new BadParametersException("Parsing visualization recommendation rule: " + e.getMessage(), e);
      }
   }

}
