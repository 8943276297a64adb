package com.ibm.bi.predict.dataaccess.endorv2;

import com.ibm.bi.predict.utils.Tuple;

import java.util.List;
import java.util.Map;

/**
 * An edge holding identifiers, item classes and items, with a mapping from original item indices.
 */
public class V2Edge {

    private final List<V2Identifier> identifiers;
    private final List<V2ItemClass> itemClasses;
    private final List<V2Item> items;
    private final Map<Integer, Integer> indicesMapping;

    /**
     * items._1 becomes the item list; items._2 maps each original data index to a position in that
     * list.
     */
    public V2Edge(List<V2Identifier> identifiers, List<V2ItemClass> itemClasses, Tuple<List<V2Item>, Map<Integer, Integer>> items) {
        this.identifiers = identifiers;
        this.itemClasses = itemClasses;
        this.items = items._1;
        this.indicesMapping = items._2;
    }

    /**
     * Returns the first match, or null when no item class has this id.
     */
    public V2ItemClass getItemClassById(int id) {
        return itemClasses.stream().filter(ic -> ic.itemClassId() == id).findFirst().orElse(null);
    }

    /**
     * @return The identifiers from this edge.
     */
    public List<V2Identifier> identifiers() {
        return identifiers;
    }

    /**
     * @return The item classes for this edge.
     */
    public List<V2ItemClass> itemClasses() {
        return itemClasses;
    }

    /**
     * @return The items for this edge.
     */
    public List<V2Item> items() {
        return items;
    }

    /**
     * @return The item at the remapped position of the given index.
     */
    public V2Item itemByIndex(int idx) {
        // An index absent from the mapping unboxes null and throws NullPointerException; check
        // hasItem first. With mapping {5→0, 9→1}, index 9 returns items.get(1).
        int newIdx = this.indicesMapping.get(idx);
        return items.get(newIdx);
    }

    public boolean hasItem(int idx) {
        return this.indicesMapping.containsKey(idx);
    }

    /**
     * For the given idx (an index into original data), return the remapped index.
     */
    public int mapIndex(int idx) {
        return this.indicesMapping.get(idx);
    }
}
