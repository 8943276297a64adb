package com.ibm.bi.predict.explore.visrecommender.rules;

import com.ibm.bi.predict.data.DataColumn.ColumnMeta;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.types.Slot;
import com.ibm.bi.predict.types.SlotType;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * A slot in a chart in a JSON def file
 */
class VisRecommenderSlot
{
	static final String NAME_KEY = "name";
	static final String TYPE_KEY = "type";
	static final String ROLE_KEY = "role";
	static final String ITEMS_KEY = "items";

	final String name;
	final String type;
	final RoleType role;
	final List<VisRecommenderItem> items;

	VisRecommenderSlot(String name, String type, RoleType role, List<VisRecommenderItem> items)
	{
		this.name = name;
		this.type = type;
		this.role = role;
		this.items = items;
	}

	/**
	 * Create slot items for this object's items and create a Slot definition referring to them
	 * @param slotIndex 	The slot index of this object in the enclosing list of slots
	 * @param target 		The target field to record in the object
	 * @param drivers 		The ordered list of drivers to record in the object
	 * @param dataItems 	The overall list of dataItems, to which this slot's items are added as they are created
	 * @param slots 		The overall list of slots, to which this is added
	 */
	void createDataItemsAndSlot(int slotIndex, ColumnMeta target, List<ColumnMeta> drivers, List<DataItem> dataItems, List<Slot> slots)
	{
		SlotType realType = getType(target, drivers);
		List<DataItem> slotItems = new ArrayList<>();
		for (int itemIndex = 0; itemIndex < items.size(); ++itemIndex) {
			slotItems.add(items.get(itemIndex).createDataItem(slotIndex, itemIndex, target, drivers));
		}

		// The slot refers to its items by their generated ids, not by field ids. Items are
		// appended to the shared list in slot order.
		List<String> itemIds = slotItems.stream().map(item -> item.getId()).collect(Collectors.toList());
		dataItems.addAll(slotItems);
		slots.add(new Slot(name, itemIds, realType, role));
	}

	/**
	 * Resolve what the given value represents in this context, either a slot type or null
	 * @param target 		Target to record
	 * @param drivers 		Ordered list of drivers to record
	 * @return
	 */
	SlotType getType(ColumnMeta target, List<ColumnMeta> drivers)
	{
		ColumnMeta meta = VisRecommenderItem.getMeta(type, target, drivers);
		if (meta != null) {
			// For a specifier, a CATEGORICAL column gives a categorical slot, and any other field
			// type, including null, gives a continuous slot. Plain text is parsed as a slot type
			// name.
			return meta.getType() == FieldType.CATEGORICAL ? SlotType.CATEGORICAL : SlotType.CONTINUOUS;
		}

		return SlotType.fromString(type);
	}

	/**
	 * Deserialize a VisRecommenderSlot
	 * @param obj
	 * @return
	 */
	static VisRecommenderSlot fromJSON(JSONObject obj)
	{
		try {
			String name = JsonUtils.getRequiredString(obj, NAME_KEY);
			// The type is kept as raw text and resolved on each use, because it may be a specifier
			// such as "#DRIVER_0".
			String type = JsonUtils.getRequiredString(obj, TYPE_KEY);
			RoleType role = RoleType.fromString(JsonUtils.getRequiredString(obj, ROLE_KEY));
			List<VisRecommenderItem> items = new ArrayList<>();
			JSONArray itemArray = JsonUtils.getRequiredJSONArray(obj, ITEMS_KEY);

			int size = itemArray.size();
			for (int i = 0; i < size; ++i) {
				items.add(VisRecommenderItem.fromJSON(JsonUtils.getRequiredJSONObject(itemArray, i, ITEMS_KEY)));
			}

			return new VisRecommenderSlot(name, type, role, items);
		}
      catch (Exception e) {
         // Item parse failures arrive here too and are wrapped again with this prefix.
         throw new BadParametersException("Parsing rule assignment: " + e.getMessage(), e);
      }
   }

}
