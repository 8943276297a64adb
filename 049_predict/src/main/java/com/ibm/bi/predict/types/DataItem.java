/*
 * Describes one data item of a request: its id, the field it refers to, an optional list of nested
 * item ids, and its type, binning and aggregation. Items are built from JSON by fromJSON and
 * written back by toJSON, and dataItemsById expands a nested item into the plain items it refers
 * to through a map of all items. The sort flag only changes serialization, adding an ascending
 * order-by-caption selection, and is left out of equality, hashing and Jackson output.
 */
package com.ibm.bi.predict.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.utils.JsonUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DataItem {

	private static final Logger LOGGER = PredictLoggerFactory.getLogger(DataItem.class);

	@NotNull
	private String id;

	private String itemId; //Id of the field
	private List<String> nest;
	private DataItemType type;
	private Binning binning;
	private AggregationType aggregate;

	/**
	 * Not part of equals or hashCode, so two items differing only in sort compare equal.
	 */
	@JsonIgnore
	boolean sort;

	/**
	 * Resolves an id to leaf items depth-first: an unknown id gives an empty list, a plain item
	 * gives itself, and a nested item is replaced by the expansion of each nest id in order. For
	 * example, A with nest [B, C], B with nest [D], and C and D plain, gives [D, C]. Nest
	 * references must not lead back to an item being expanded, since each level recurses.
	 */
	public static List<DataItem> dataItemsById(String id, Map<String, DataItem> allDataItems) {
		if(!allDataItems.containsKey(id))
			return Collections.emptyList();

		DataItem item = allDataItems.get(id);
		if(item.isNestedDataItem()) {
			return item.getNest().stream()
					.map(dataItemId -> dataItemsById(dataItemId, allDataItems))
					.flatMap(Collection::stream)
					.collect(Collectors.toList());
		} else {
			return Collections.singletonList(item);
		}
	}

	public DataItem() {
		sort = false;
	}

	public DataItem(String id, String itemId, List<String> nest, DataItemType type, Binning binning, AggregationType aggregate) {
		this.id = id;
		this.itemId = itemId;
		this.nest = nest;
		this.type = type;
		this.binning = binning;
		this.aggregate = aggregate;
		sort = false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public List<String> getNest() {
		return nest;
	}

	public void setNest(List<String> nest) {
		this.nest = nest;
	}

	public DataItemType getType() {
		return type;
	}

	public void setType(DataItemType type) {
		this.type = type;
	}

	public Binning getBinning() {
		return binning;
	}

	public void setBinning(Binning binning) {
		this.binning = binning;
	}

	public AggregationType getAggregate() {
		return aggregate;
	}

	public void setAggregate(AggregationType aggregate) {
		this.aggregate = aggregate;
	}

	public boolean getSort() {
		return sort;
	}

	public void setSort(boolean sort) {
		this.sort = sort;
	}

	/**
	 * An empty nest list counts as not nested, the same as null.
	 */
	public boolean isNestedDataItem() {
		return nest!=null && !nest.isEmpty();
	}

	@Override
	public String toString() {
		return String.format(
				"[ id: %s, itemId: %s, nest: [%s], binning: %s, aggregate: %s, type: %s]",
				id, itemId, nest == null ? "" : String.join(",", nest.toArray(new String[0])), binning, aggregate, type);
	}

	/**
	 * Null fields are left out; binning is written only when its toJSON is non-null, which
	 * excludes none, and an aggregate of NONE is omitted. A JSONException is logged and the object
	 * built so far is returned.
	 */
	public JSONObject toJSON() {
		JSONObject o = new JSONObject();
		try {
			if(id != null)
				o.put("id", id);
			if(itemId != null)
				o.put("itemId", itemId);
			if(nest != null)
				o.put("nest", new JSONArray(nest));
			if(binning != null) {
				JSONObject b = binning.toJSON();
				if(b != null) {
					o.put("binning", b);
				}
			}
			if(aggregate != null && aggregate != AggregationType.NONE)
				o.put("aggregate", aggregate.toString());
			if(type != null)
				o.put("type", type.toString());

			sortJSON(o);
		} catch (JSONException e) {
			LOGGER.warn("Serialization error in DataItem.toJSON", e);
		}
		return o;
	}

	private void sortJSON(JSONObject o) {
		try {
			if (sort) { // sortJSON : {"selection":[{"operation":"order","sort":{"type":"asc","priority":0,"by":"caption"}}]
				JSONObject sel = new JSONObject();
				sel.put("operation", "order");
				JSONObject order = new JSONObject();
				order.put("type", "asc");
				order.put("priority", 0);
				order.put("by", "caption");
				sel.put("sort", order);
				o.put("selection", new JSONArray (new JSONObject[] {sel}));
			}
		} catch (JSONException e) {
			LOGGER.warn("Serialization error in DataItem.toJSON", e);
		}
	}

	/**
	 * Only id is read as required, the rest as optional; binning is read here as a string and
	 * parsed by Binning.fromString, so an unreadable value becomes null, as does an unknown type.
	 */
	public static DataItem fromJSON(JSONObject o) {
		String id = JsonUtils.getRequiredString(o, "id");
		String itemId = JsonUtils.getOptionalString(o, "itemId");
		List<String> nest = JsonUtils.getOptionalStringArray(o, "nest");

		DataItemType type = DataItemType.fromString(JsonUtils.getOptionalString(o, "type"));
		Binning binning = Binning.fromString(JsonUtils.getOptionalString(o, "binning"));
		AggregationType aggregate = AggregationType.fromString(JsonUtils.getOptionalString(o, "aggregate"));
		return new DataItem(id, itemId, nest, type, binning, aggregate);
	}

	@Override
	public int hashCode(){
		return new HashCodeBuilder().append(id).append(itemId).append(nest).append(type).append(binning).append(aggregate).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof DataItem))
			return false;
		DataItem other = DataItem.class.cast(obj);
		return new EqualsBuilder().append(id, other.id)
				.append(itemId, other.itemId).append(nest, other.nest).append(type, other.type)
				.append(binning, other.binning).append(aggregate, other.aggregate).isEquals();
	}
}
