package com.ibm.bi.predict.explore.visrecommender.rules;

import com.ibm.bi.predict.data.DataColumn.ColumnMeta;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.types.Binning;
import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.List;

import org.apache.commons.json.JSONObject;

/**
 * Defines an item to go in a DataItem and a chart
 * The item id and aggregate may be described as either concrete data values or as column specifiers in the form #TARGET, #DRIVER_0, etc.
 */
public class VisRecommenderItem
{
   static final String ITEMID_KEY = "itemId";
   static final String BINNING_KEY = "binning";
   static final String AGGREGATE_KEY = "aggregate";
   static final String SORT_KEY = "sort";

   final String itemId;
   final Binning binning;
   final String aggregate;
   final boolean sort;

   VisRecommenderItem(String itemId, Binning binning, String aggregate, boolean sort)
   {
      this.itemId = itemId;
      this.binning = binning;
      this.aggregate = aggregate;
      this.sort = sort;
   }

   /**
    * Create a data item for the given indices using the given target and driver specifications
    * @param slotIndex 	Slot index in the data item id
    * @param itemIndex 	Item index in the data item id
    * @param target 		Target to record
    * @param drivers 		Ordered list of drivers to record
    * @return
    */
   DataItem createDataItem(int slotIndex, int itemIndex, ColumnMeta target, List<ColumnMeta> drivers)
   {
      // Create and initialize data item
      String id = "id_" + slotIndex + "_" + itemIndex;
      // The id above comes from positions, e.g. slot 1 and item 0 give "id_1_0", so it is unique
      // within one chart. The field id and aggregate below come from resolving specifiers.
      String realItemId = getItemId(target, drivers);
      AggregationType realAggregate = getAggregate(target, drivers);

      DataItem item = new DataItem();
      item.setId(id);
      item.setItemId(realItemId);
      item.setBinning(binning);
      item.setAggregate(realAggregate);
      item.setSort(sort);

      return item;
   }

   /**
    * Resolve the field id the item id refers to in this context, or the item id itself if it is no column specifier
    * @param target 		Target to record
    * @param drivers 		Ordered list of drivers to record
    * @return
    */
   String getItemId(ColumnMeta target, List<ColumnMeta> drivers)
   {
      ColumnMeta meta = getMeta(itemId, target, drivers);
      if (meta != null) {
         return meta.getId();
      }

      // This is reached when the value is no specifier or names a driver that is absent. For
      // example, "#DRIVER_3" with two drivers is kept as the literal text "#DRIVER_3".
      return itemId;
   }

   /**
    * Resolve what the given value represents in this context, either an aggregation type or null
    * @param target 		Target to record
    * @param drivers 		Ordered list of drivers to record
    * @return
    */
   AggregationType getAggregate(ColumnMeta target, List<ColumnMeta> drivers)
   {
      ColumnMeta meta = getMeta(aggregate, target, drivers);
      if (meta != null) {
         // For a specifier, the aggregate is the resolved column's own aggregation type. Otherwise
         // the text is parsed, and it is null when the JSON omitted it.
         return meta.getAggregationType();
      }

      return AggregationType.fromString(aggregate);
   }

   /**
    * Get the metadata being referred to by the given value.
    * This may either be #TARGET, #DRIVER_0, #DRIVER_1, etc.
    * If the value doesn't match any of these, then return null
    * @param value
    * @param target
    * @param drivers
    * @return
    */
   static ColumnMeta getMeta(String value, ColumnMeta target, List<ColumnMeta> drivers)
   {
      if (value == null) {
         return null;
      }
      if ("#TARGET".equals(value)) {
         return target;
      }
      else if ("#DRIVER_0".equals(value)) {
         // A driver index beyond the list resolves to null instead of throwing, so callers fall
         // back to the literal value.
         return drivers.size() > 0 ? drivers.get(0) : null;
      }
      else if ("#DRIVER_1".equals(value)) {
         return drivers.size() > 1 ? drivers.get(1) : null;
      }
      else if (value.startsWith("#DRIVER_")) {
         // "#DRIVER_" is 8 characters long, so the remainder is the index. For example,
         // "#DRIVER_2" gives 2.
         int driverIndex = Integer.parseInt(value.substring(8));
         return drivers.size() > driverIndex ? drivers.get(driverIndex) : null;
      }

      // Not a #DRIVER_I specifier, so return null
      return null;
   }


   /**
    * Deserialize a VisRecommenderItem
    * @param obj
    * @return
    */
	static VisRecommenderItem fromJSON(JSONObject obj)
	{
		try {
			String itemId = JsonUtils.getRequiredString(obj, ITEMID_KEY);
			// Binning defaults to "none" and sort defaults to false when absent. The aggregate
			// stays null.
			Binning binning = Binning.fromString(JsonUtils.getOptionalString(obj, BINNING_KEY, "none"));
			String aggregate = JsonUtils.getOptionalString(obj, AGGREGATE_KEY);
			boolean sort = JsonUtils.getOptionalBoolean(obj, SORT_KEY, false);
			return new VisRecommenderItem(itemId, binning, aggregate, sort);
		}
      catch (Exception e) {
			throw new BadParametersException("Parsing rule assignment: " + e.getMessage(), e);
		}
	}

}
