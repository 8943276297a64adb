package com.ibm.bi.predict.source.builder.endorresultset;

import com.ibm.bi.predict.dataaccess.types.AggregationType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Class implementing the item class of an Endor Resultset. This class is used
 * to unambiguously identify a particular column of data in a specific
 * statistic. In the case of mulitple statistics per column (i.e. median and
 * mean) and separate output identifiers are needed to put these values on the
 * same column. The labels/names and actual category values of interest can be
 * found in the EndorItems class.
 *
 */
public class EndorItemClass
{
    private final String groupId;
    private final String itemId;
    private final String dataId;
    private final String label;
    private final AggregationType aggregate;

    /**
     * @param groupId
     * @param itemId
     * @param dataId
     * @param label
     * @param aggregate
     */
    private EndorItemClass(final String groupId,
                           final String itemId,
                           final String dataId,
                           final String label,
                           final AggregationType aggregate)
    {
        this.groupId = groupId;
        this.itemId = itemId;
        this.dataId = dataId;
        this.label = label;
        this.aggregate = aggregate;
    }

    /**
     * @return the id of the original variable
     */
    public String groupId()
    {
        return groupId;
    }

    /**
     * @return the id of this statistic and the original variable
     */
    public String itemId()
    {
        return itemId;
    }

    /**
     * @return the id of this statistic and the original variable used to
     *         identify a concept-ID lookup
     */
    public String dataId()
    {
        return dataId;
    }

    /**
     * @return the label of this column statistic
     */
    public String label()
    {
        return label;
    }

    /**
     * @return the aggregation type needed to reconstruct this statistic from
     *         other columns.
     */
    public AggregationType aggregate()
    {
        return aggregate;
    }

    @Override
    public String toString()
    {
        // Never null, because createId fills the item id with a fallback.
        return itemId;
    }

    /**
     * Generate an array of {@link EndorItemClass} objects from a JSONObject
     * containing a series of id objects.
     * 
     * @param itemClass
     * @return
     * @throws JSONException
     */
    public static List<EndorItemClass> parse(final JSONObject itemClass) throws JSONException
    {
        final List<EndorItemClass> result = new ArrayList<>();
        // The outer "id" becomes the group id of every column listed in "h"; it may be absent.
        final String groupId = itemClass.optString("id", null);
        final JSONArray h = itemClass.getJSONArray("h");
        for (int i = 0; i < h.size(); i++)
        {
            final JSONObject o = h.getJSONObject(i);
            // "id" gives the item id, "u" the data id and "d" the label. A single column without
            // its own "id" takes the outer id, as JsonMetaData does.
            result.add(createId(groupId,
                                o.optString("id", h.size() == 1 ? groupId : null),
                                o.optString("u", null),
                                o.optString("d", null),
                                o.optString("aggregate", null)));
        }
        return result;
    }

    /**
     * Create a new {@link EndorItemClass} object with every field filled in.
     * The id, u, and d objects are optional but at least one of them should
     * identify the column.
     * 
     * @param groupId
     * @param itemId
     * @param dataId
     * @param label
     * @param aggregate
     * @return
     * @throws JSONException
     */
    private static EndorItemClass createId(final String groupId,
                                           final String itemId,
                                           final String dataId,
                                           final String label,
                                           final String aggregate) throws JSONException
    {
        // The fallback order is item id, then data id, then label. If only "d" is
        // "Sales", all four fields become "Sales" unless an outer group id is given.
        final String dval = itemId != null ? itemId : dataId != null ? dataId : label;
        // Only reached when the id, u and d values are all null.
        if (dval == null) { throw new JSONException("All of the id, u, and d properties of an itemClass are null"); }
        return new EndorItemClass(groupId != null ? groupId : dval,
                                  itemId != null ? itemId : dval,
                                  dataId != null ? dataId : dval,
                                  label != null ? label : dval,
                                  AggregationType.fromString(aggregate));
    }
}
