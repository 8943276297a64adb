package com.ibm.bi.predict.source.builder.endorresultset;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Represents the deserialized Endor format for a data column. The datatype,
 * statistic type, categories, and so on of the data column can be accessed via
 * the itemClass and items getters.
 *
 */
public class EndorDataItem
{
    private final EndorItemClass itemClass;
    private final Optional<EndorItems> items;

    /**
     * @param itemClass
     * @param items
     */
    private EndorDataItem(final EndorItemClass itemClass, final Optional<EndorItems> items)
    {
        this.itemClass = itemClass;
        this.items = items;
    }

    /**
     * @return the minimal metadata required for identifying and naming the column.
     */
    public EndorItemClass itemClass()
    {
        return itemClass;
    }

    /**
     * @return the categories for a categorical column (otherwise empty)
     */
    public Optional<EndorItems> items()
    {
        return items;
    }

    /**
     * Create a list of {@link EndorDataItem} object instances from an Endor
     * meta data JSONObject instance.
     * 
     * @param dataItem a single JSONObject instance
     * @return a list of data items
     * @throws JSONException
     */
    public static List<EndorDataItem> parse(final JSONObject dataItem) throws JSONException
    {
        final List<EndorDataItem> result = new ArrayList<>();
        // One item class per entry of the "h" array, in order; every column below takes its id
        // from the same position.
        final List<EndorItemClass> ids = EndorItemClass.parse(dataItem.getJSONObject("itemClass"));
        // An absent "items" array makes every column numeric (empty Optional). An empty array
        // makes every column categorical with no categories. Otherwise there is one set of
        // categories per column.
        final JSONArray itemsArray = dataItem.optJSONArray("items", null);
        if (itemsArray == null)
        {
            for (int i = 0; i < ids.size(); i++)
            {
                result.add(new EndorDataItem(ids.get(i), Optional.empty()));
            }
        }
        else if (itemsArray.isEmpty())
        {
            // One empty instance is shared by all the columns of this item.
            final Optional<EndorItems> items = Optional.of(EndorItems.empty());
            for (int i = 0; i < ids.size(); i++)
            {
                result.add(new EndorDataItem(ids.get(i), items));
            }
        }
        else
        {
            final List<EndorItems> cats = EndorItems.parse(itemsArray);
            // Each field of "items" must pair with exactly one column of "itemClass".
            if (cats.size() != ids.size()) { throw new JSONException("itemClass and items do not agree in number of columns"); }
            for (int i = 0; i < ids.size(); i++)
            {
                result.add(new EndorDataItem(ids.get(i), Optional.of(cats.get(i))));
            }
        }
        return result;
    }

    /**
     * Create a list of {@link EndorDataItem} lists from an Endor
     * meta data JSONArray instance.
     * 
     * @param dataItems a JSONArray instance
     * @return a list of data item lists, one per entry in the array
     * @throws JSONException
     */
    public static List<List<EndorDataItem>> parse(final JSONArray dataItems) throws JSONException
    {
        // One inner list per data item, in array order. Flattening these lists later fixes the
        // column indices.
        final List<List<EndorDataItem>> result = new ArrayList<>();
        for (int i = 0; i < dataItems.size(); i++)
        {
            result.add(parse(dataItems.getJSONObject(i)));
        }
        return result;
    }
}
