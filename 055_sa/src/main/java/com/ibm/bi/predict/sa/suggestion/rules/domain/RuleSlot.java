/*
 * Pairs a slot with the data items considered for it, passing role and type lookups through to
 * that slot. Equality and hash code both combine the slot and the item list, so two instances are
 * equal only when both parts are equal.
 */
package com.ibm.bi.predict.sa.suggestion.rules.domain;

import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.types.Slot;
import com.ibm.bi.predict.types.SlotType;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A class that wraps around a {@link Slot}
 * and holds a list of the {@link DataItem}s considered for deduction.
 */
public class RuleSlot {

    private Slot slot;
    private List<DataItem> dataItems;

    /**
     * Keeps the given list itself rather than a copy, so later changes made through the caller's
     * reference show up in dataItems() and change equals and hashCode results.
     */
    public RuleSlot(Slot slot, List<DataItem> dataItems) {
        this.slot = slot;
        this.dataItems = dataItems;
    }

    public Slot slot() {
        return slot;
    }

    public RoleType role() {
        return slot.getRole();
    }

    public List<DataItem> dataItems() {
        return dataItems;
    }

    public SlotType type() {
        return slot.getType();
    }

    /**
     * Builds a new map on every call, keyed by each item's id. Collectors.toMap throws
     * IllegalStateException if two items share an id.
     */
    public Map<String, DataItem> dataItemsAsMap() {
        return dataItems().stream().collect(Collectors.toMap(DataItem::getId, Function.identity()));
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(slot)
                .append(dataItems)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test, so comparing with null returns false.
        if (! (obj instanceof RuleSlot)) {
            return false;
        } else {
            RuleSlot other = RuleSlot.class.cast(obj);
            return new EqualsBuilder()
                    .append(slot, other.slot)
                    .append(dataItems, other.dataItems)
                    .isEquals();
        }
    }
}
