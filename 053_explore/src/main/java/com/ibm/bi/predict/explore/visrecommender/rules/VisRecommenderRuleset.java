/*
 * Groups parsed recommendation rules by their type (oneway, twoway or tree) and answers
 * recommendation requests from them. fromJSON parses every entry of the required rules array,
 * rejects a rule of any other type, and appends each rule to its type's list in file order.
 * getRecommendations tries only the rules of the requested type, in that order, and returns the
 * charts of the first rule whose pattern matches, or an empty list if none does.
 */
package com.ibm.bi.predict.explore.visrecommender.rules;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.data.DataColumn.ColumnMeta;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.explore.visrecommender.VisRecommendation;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * The visualization recommender ruleset
 */
public class VisRecommenderRuleset
{
	static final String RULES_KEY = "rules";

	private final Map<String, List<VisRecommenderRule>> ruleset;

	VisRecommenderRuleset()
	{
		ruleset = new HashMap<>();
	}

	public List<VisRecommenderRule> getRules(String type)
	{
		// An unknown or unused type gives an empty list, so getRecommendations then returns no
		// charts.
		return ruleset.getOrDefault(type, Collections.emptyList());
	}

	int size()
	{
		int s = 0;
		// Sums the rules over all types, since each rule sits in exactly one type's list.
		for (List<VisRecommenderRule> v : ruleset.values()) {
			s += v.size();
		}
		return s;
	}

	public List<VisRecommendation> getRecommendations(String type, ColumnMeta target, List<ColumnMeta> drivers)
	{
		for (VisRecommenderRule rule : getRules(type)) {
			Optional<List<VisRecommendation>> rec = rule.getRecommendations(type, target, drivers);
			if (rec.isPresent()) {
				return rec.get();
			}
		}
		return Collections.emptyList();
	}

	public static final String ONEWAY = "oneway";
	public static final String TWOWAY = "twoway";
	public static final String TREE = "tree";

	public static VisRecommenderRuleset fromJSON(JSONObject obj)
	{
		try
		{
			Set<String> allowedRules = Sets.newHashSet(ONEWAY, TWOWAY, TREE);
			VisRecommenderRuleset ruleset = new VisRecommenderRuleset();

			JSONArray ruleArray = JsonUtils.getRequiredJSONArray(obj, RULES_KEY);
			for (int i = 0; i < ruleArray.size(); ++i) {
				JSONObject ruleObj = JsonUtils.getRequiredJSONObject(ruleArray, i, RULES_KEY);
				VisRecommenderRule rule = VisRecommenderRule.fromJSON(ruleObj);
				if (!allowedRules.contains(rule.getType())) {
					throw new BadParametersException("Unknown rule type " + rule.getType());
				}

				List<VisRecommenderRule> rules = ruleset.ruleset.computeIfAbsent(rule.getType(), t -> new ArrayList<>());
				rules.add(rule);
			}

			return ruleset;
		}
		catch (Exception e)
		{
			// This also rewraps the unknown-type exception thrown above, so its message carries
			// both prefixes.
			throw new BadParametersException("Parsing visualization recommendations: " + e.getMessage(), e);
		}
	}

}
