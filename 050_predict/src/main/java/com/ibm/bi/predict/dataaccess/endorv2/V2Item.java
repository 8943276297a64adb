/*
 * Pairs an item class id with the identifiers that make up one item; V2MetaData treats each item
 * as one category of a column.
 */
package com.ibm.bi.predict.dataaccess.endorv2;

import java.util.List;

public class V2Item
{
    private final int itemClassId;
    private final List<V2Identifier> ids;

    public V2Item(int itemClassId, List<V2Identifier> ids) {
        this.itemClassId = itemClassId;
        this.ids = ids;
    }

    public int itemClassId() {
        return itemClassId;
    }

    public List<V2Identifier> ids() {
        return ids;
    }
}
