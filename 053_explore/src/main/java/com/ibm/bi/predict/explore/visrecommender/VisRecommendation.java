/*
 * Holds one recommended chart (its type, data items, slot assignments and annotation names) and
 * serializes it to JSON. The lists are stored as passed in, not copied. VisRecommender appends to
 * the annotation list after construction, so that list must be mutable.
 */
package com.ibm.bi.predict.explore.visrecommender;

import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.types.Slot;

import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * A VisRecommendation contains the information necessary to create one specific visualization: chartType,
 * {@code DataItems} and their {@code slot mapping}. It also includes any {@code annotations} that are relevant.
 */
public class VisRecommendation {

	private final ChartType chartType;
	private final List<DataItem> dataItems;
	private final List<Slot> slotMappings;
	private final List<String> annotations;

	public static final String CHARTTYPE_KEY = "chartType";
	public static final String DATAITEMS_KEY = "dataItems";
	public static final String SLOTMAPPING_KEY = "slotmapping";
	public static final String SLOTS_KEY = "slots";
	public static final String ANNOTATIONS_KEY = "annotations";

	public VisRecommendation(ChartType chartType,
							 List<DataItem> dataItems,
							 List<Slot> slotMappings,
							 List<String> annotations) {
		this.chartType = chartType;
		this.dataItems = dataItems;
		this.slotMappings = slotMappings;
		this.annotations = annotations;
	}

	public ChartType getChartType() {
		return chartType;
	}

	public List<DataItem> getDataItems() {
		return dataItems;
	}

	public List<Slot> getSlotMappings() {
		return slotMappings;
	}

	public List<String> getAnnotations() {
		return annotations;
	}

	/**
	 * chartType, dataItems and slotMappings must be non-null, or this method throws
	 * NullPointerException.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();

		// Writes the enum constant's name, for example StackedBar.
		json.put(CHARTTYPE_KEY, chartType.toString());

		JSONArray array = new JSONArray();
		for (DataItem item : dataItems) {
			array.add(item.toJSON());
		}
		json.put(DATAITEMS_KEY, array);

		// serialize slot mapping
		array = new JSONArray();
		for (Slot slot : slotMappings) {
			array.add(slot.toJSON());
		}
		// Slots sit one level deeper than data items, inside an object under slotmapping that
		// holds them under slots.
		JSONObject slotMapping = new JSONObject();
		slotMapping.put(SLOTS_KEY, array);
		json.put(SLOTMAPPING_KEY, slotMapping);

		// Annotations are written as an array of plain strings.
		json.put(ANNOTATIONS_KEY, new JSONArray(annotations));
		return json;
	}
}
