/*
 * Groups the fields of one item class under its integer id, which V2Edge uses to look item classes
 * up.
 */
package com.ibm.bi.predict.dataaccess.endorv2;

import java.util.List;

public class V2ItemClass
{
    private final int itemClassId;
    private final List<V2Field> fields;

    public V2ItemClass(int itemClassId, List<V2Field> fields) {
        this.itemClassId = itemClassId;
        this.fields = fields;
    }

    public int itemClassId() {
        return itemClassId;
    }

    public List<V2Field> fields() {
        return fields;
    }
}
