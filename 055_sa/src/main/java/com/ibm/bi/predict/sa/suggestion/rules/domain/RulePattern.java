/*
 * A pattern is a list of per-role requirements checked against request slots. matches groups the
 * slots by role, then for each declared role checks the exact slot count; for response roles it
 * also checks the number of data items in each slot. When the count is nonzero, it then checks the
 * field type. Roles the pattern does not declare are never examined, so slots with those roles do
 * not block a match. Slots typed ANY are classified by the types of their data items.
 */
package com.ibm.bi.predict.sa.suggestion.rules.domain;

import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.types.DataItemType;
import com.ibm.bi.predict.types.Identifiable;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.types.SlotType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class RulePattern implements Identifiable {

    private String id;
    private List<RulePatternRole> roles;

    public RulePattern(String id, RulePatternRole... roles) {
        this.id = id;
        this.roles = Arrays.asList(roles);
    }

    @Override
    public String id() {
        return id;
    }

    public boolean matches(List<RuleSlot> slots) {
        Map<RoleType, List<RuleSlot>> slotsByType = slots.stream()
            .collect(Collectors.groupingBy(RuleSlot::role));
        for (RulePatternRole pattern : roles) {
            RoleType role = pattern.roleType();
            List<RuleSlot> slotsByRole = slotsByType.getOrDefault(role, Collections.emptyList());
            if (!validateCount(pattern, slotsByRole)) {
                return false;
            }
            // With count 0, validateCount has already ensured there are no slots, so the type
            // check is skipped. A NOT_ALLOWED role with count 0 therefore only requires that the
            // role be absent.
            if (pattern.count() != 0
                    && !validateType(pattern.fieldType(), slotsByRole)) {
                return false;
            }
        }
        return true;
    }

    public List<RulePatternRole> roles() {
        return roles;
    }

    private boolean validateType(RuleFieldType expectedType, List<RuleSlot> slotsByRole) {
        switch (expectedType) {
            case CONTINUOUS:
                return allSlotsHaveType(SlotType.CONTINUOUS, slotsByRole);
            case CATEGORICAL:
                return allSlotsHaveType(SlotType.CATEGORICAL, slotsByRole);
            case CATEGORICAL_NONDATETIME:
                return allSlotsHaveType(SlotType.CATEGORICAL, slotsByRole)
                       && noDataItemsAreDatetime(slotsByRole);
            case DATETIME:
                // DATETIME is checked against the data items themselves, not through
                // allSlotsHaveType.
                return slotsSupportDateTime(slotsByRole);
            case ANY:
                return true;
            case NOT_ALLOWED:
                return false;
            default:
                return false;
        }
    }

    /**
     * Each ANY slot is classified separately. An empty slot list passes.
     */
    private boolean allSlotsHaveType(SlotType expectedSlotType, List<RuleSlot> slotsByRole) {
        for (RuleSlot slot : slotsByRole) {
            SlotType slotType = slot.type();
            if (slotType == SlotType.ANY) {
                slotType = inferSlotType(slot);
            }
            if (slotType != expectedSlotType) {
                return false;
            }
        }
        return true;
    }

    /**
     * The guard makes the method return the declared type when one exists. For example, a slot
     * holding one CONTINUOUS item and one CATEGORICAL item has two distinct types and falls back
     * to CATEGORICAL.
     */
    private SlotType inferSlotType(RuleSlot slot) {
        if (slot.type() != SlotType.ANY) {
            return slot.type();
        }
        List<DataItemType> dataItemTypes = slot.dataItems()
            .stream()
            .map(DataItem::getType)
            .distinct()
            .collect(Collectors.toList());
        if (dataItemTypes.isEmpty()                // no data items or mixed types fall back to categorical
            || dataItemTypes.size() > 1) {
            return SlotType.CATEGORICAL;
        }
        switch (dataItemTypes.get(0)) {
            case DATETIME: // datetime data items are treated as categorical
            case CATEGORICAL:
                return SlotType.CATEGORICAL;
            case CONTINUOUS:
                return SlotType.CONTINUOUS;
            // Any DataItemType other than the three handled above throws.
            default:
                throw new IllegalStateException("Unknown data item type: " + dataItemTypes.get(0));
        }
    }

    /**
     * Each slot must be declared CATEGORICAL or ANY, hold at least one data item, and contain only
     * DATETIME items. A slot with one DATETIME item and one CATEGORICAL item fails.
     */
    private boolean slotsSupportDateTime(List<RuleSlot> slotsByRole) {
        for (RuleSlot slot : slotsByRole) {
            if (slot.type() != SlotType.CATEGORICAL && slot.type() != SlotType.ANY) {
                return false;
            }
            if (slot.dataItems().isEmpty()) {
                return false;
            }
            boolean allDateTime = slot.dataItems().stream()
                .allMatch(di -> di.getType() == DataItemType.DATETIME);
            if (!allDateTime) {
                return false;
            }
        }
        return true;
    }

    /**
     * A single DATETIME item in any slot fails the whole role.
     */
    private boolean noDataItemsAreDatetime(List<RuleSlot> slotsByRole) {
        for (RuleSlot slot : slotsByRole) {
            boolean anyDateTime = slot.dataItems().stream()
                .anyMatch(di -> di.getType() == DataItemType.DATETIME);
            if (anyDateTime) {
                return false;
            }
        }
        return true;
    }

    /**
     * The slot count must match exactly. Only response roles also test each slot's data item
     * count: with the default exactly-one rule, a response slot holding two items fails unless the
     * role was built with oneOrMore.
     */
    private boolean validateCount(RulePatternRole role, List<RuleSlot> slots) {
        if (role.roleType() == RoleType.RESPONSE) {
            return role.count() == slots.size() &&
                   slots.stream().allMatch(slot -> role.validNumDataItems(slot.dataItems().size()));
        }
        return role.count() == slots.size();
    }

    @Override
    public String toString() {
        // Produces text such as "id: p1, patterns: [role: RESPONSE, type: CONTINUOUS, count: 1]".
        return String.format("id: %s, patterns: [%s]",
                             id,
                             String.join(", ",
                                         roles.stream()
                                             .map(Objects::toString)
                                             .collect(Collectors.toList())));
    }
}
