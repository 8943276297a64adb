/*
 * Holds one chart entry from a rule's recommend list and turns it into a VisRecommendation.
 * fromJSON parses the chart type name and the slots array, and wraps any failure, including an
 * unknown chart type, in a BadParametersException. createChart walks the slots in order, and each
 * slot appends its data items and its Slot to two shared lists before the recommendation is built
 * from them.
 */
package com.ibm.bi.predict.explore.visrecommender.rules;

import com.ibm.bi.predict.data.DataColumn.ColumnMeta;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.explore.visrecommender.ChartType;
import com.ibm.bi.predict.explore.visrecommender.VisRecommendation;
import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.types.Slot;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * A recommended chart in the recommend list of a rule
 */
class VisRecommenderChart
{
	static final String CHARTTYPE_KEY = "chartType";
	static final String SLOTS_KEY = "slots";

	final ChartType chartType;
	final List<VisRecommenderSlot> slotAssignments;

	VisRecommenderChart(ChartType chartType, List<VisRecommenderSlot> slotAssignments)
	{
		this.chartType = chartType;
		this.slotAssignments = slotAssignments;
	}

	VisRecommendation createChart(ColumnMeta target, List<ColumnMeta> drivers)
	{
		List<DataItem> dataItems = new ArrayList<>();
		List<Slot> slots = new ArrayList<>();

		// The loop index becomes the slot index in each data item id, so the first item of the
		// second slot gets the id id_1_0, and reordering slots in the JSON changes the ids.
		for (int i = 0; i < slotAssignments.size(); ++i) {
			slotAssignments.get(i).createDataItemsAndSlot(i, target, drivers, dataItems, slots);
		}

		// The last argument is a fresh empty list, and nothing in this method fills it.
		return new VisRecommendation(chartType, dataItems, slots, new ArrayList<>());
	}

   static VisRecommenderChart fromJSON(JSONObject obj)
   {
      try {
         ChartType chartType = ChartType.fromString(JsonUtils.getRequiredString(obj, CHARTTYPE_KEY));
         // A null from ChartType.fromString is rejected here, so an unrecognised name fails
         // parsing instead of giving a chart with no type.
         if (chartType == null) {
            throw new RuntimeException("Unknown chart type");
         }

         JSONArray slotArray = JsonUtils.getRequiredJSONArray(obj, SLOTS_KEY);
         List<VisRecommenderSlot> slots = new ArrayList<>();
         for (int i = 0; i < slotArray.size(); ++i) {
            slots.add(VisRecommenderSlot.fromJSON(JsonUtils.getRequiredJSONObject(slotArray, i, SLOTS_KEY)));
         }

         return new VisRecommenderChart(chartType, slots);
      }
      catch (Exception e) {
         throw new BadParametersException("Parsing recommendation: " + e.getMessage(), e);
      }
   }

}
